#!/usr/bin/env python3
"""Stand-in for the bootloader of the PIC board, not the real device.

Answers identify, record writes and the end of a download on a
pseudo-terminal and keeps the program memory in a 64 KiB image (byte
addresses, twice the word address) written to MEMFILE after every record.
Usage: picboot.py DEVICE MEMFILE
"""
import os, sys

dev, memfile = sys.argv[1], sys.argv[2]
mem = bytearray(b'\xff' * 65536)
fd = os.open(dev, os.O_RDWR | os.O_NOCTTY)

def get(n=1):
    data = b''
    while len(data) < n:
        data += os.read(fd, n - len(data))
    return data

while True:
    cmd = get()[0]
    if cmd == 0xEA:                      # identify
        os.write(fd, b'\xeb')
    elif cmd == 0xE3:                    # record: word address, length, checksum, swapped pairs
        hi, lo, n, cksum = get(4)
        data = bytearray(get(n))
        data[0::2], data[1::2] = data[1::2], data[0::2]
        if sum(data) & 0xFF != cksum:
            os.write(fd, b'\xe8')
            continue
        addr = (hi << 8 | lo) * 2
        mem[addr:addr + n] = data
        open(memfile, 'wb').write(mem)
        os.write(fd, b'\xe7\xe4')
    elif cmd == 0xED:                    # done
        os.write(fd, b'\xe4')
