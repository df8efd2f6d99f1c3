#!/usr/bin/env python3
"""Stand-in for the STK500 version 1 bootloader of an AVR board, not the real device.

Answers the commands the download uses on a pseudo-terminal and keeps the
flash in a 64 KiB image written to MEMFILE after every page write.
Usage: stk500.py DEVICE MEMFILE
"""
import os, sys

dev, memfile = sys.argv[1], sys.argv[2]
flash = bytearray(b'\xff' * 65536)
fd = os.open(dev, os.O_RDWR | os.O_NOCTTY)

def get(n=1):
    data = b''
    while len(data) < n:
        data += os.read(fd, n - len(data))
    return data

def reply(payload=b''):
    # every command ends with 0x20; an answer is 0x14 ... 0x10
    os.write(fd, b'\x14' + payload + b'\x10' if get() == b'\x20' else b'\x15')

addr = 0
while True:
    cmd = get()[0]
    if cmd in (0x30, 0x50, 0x51):        # sync, enter and leave programming mode
        reply()
    elif cmd == 0x31:                    # sign on
        reply(b'AVR ISP')
    elif cmd == 0x42:                    # device parameters
        get(20)
        reply()
    elif cmd == 0x45:                    # extended parameters, led by their count
        get(get()[0] - 1)
        reply()
    elif cmd == 0x55:                    # load word address
        lo, hi = get(2)
        addr = (hi << 8 | lo) * 2
        reply()
    elif cmd == 0x64:                    # program page
        hi, lo, _ = get(3)
        n = hi << 8 | lo
        flash[addr:addr + n] = get(n)
        reply()
        open(memfile, 'wb').write(flash)
    elif cmd == 0x74:                    # read page
        hi, lo, _ = get(3)
        reply(bytes(flash[addr:addr + (hi << 8 | lo)]))
    else:
        os.write(fd, b'\x15')
