#!/usr/bin/env python3
"""Stand-in for a Super Cricket board, not the real device.

Answers the Cricket's one-byte handshake protocol on a pseudo-terminal and
keeps a 64 KiB memory image in MEMFILE: loaded from it at start when it exists,
written back after every write. Usage: cricket.py DEVICE MEMFILE
"""
import os, sys

dev, memfile = sys.argv[1], sys.argv[2]
mem = bytearray(open(memfile, 'rb').read() if os.path.exists(memfile) else 65536)
fd = os.open(dev, os.O_RDWR | os.O_NOCTTY)

def get():
    return os.read(fd, 1)[0]

def put(*values):
    os.write(fd, bytes(v & 0xFF for v in values))

def echo():
    b = get()
    put(b)
    return b

addr = 0
while True:
    cmd = echo()
    if cmd == 0x87:                      # identify: name bytes up to 0, then the reply
        while echo() != 0:
            pass
        put(0x37)
    elif cmd == 0x83:                    # set address
        addr = (echo() << 8) | echo()
    elif cmd == 0x85:                    # write: each byte answered by itself and its complement
        n = (echo() << 8) | echo()
        for _ in range(n):
            d = get()
            mem[addr & 0xFFFF] = d
            addr += 1
            put(d, ~d)
        open(memfile, 'wb').write(mem)
    elif cmd == 0x84:                    # read
        n = (echo() << 8) | echo()
        put(*mem[addr:addr + n])
        addr += n
