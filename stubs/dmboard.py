#!/usr/bin/env python3
# Stand-in for the DM board (not its firmware): a pseudo-terminal whose other end answers the
# board's serial commands on an 11008-byte flash. Prints the port path as its first line.
# Usage: python3 stubs/dmboard.py [board version, default 4]
import os, sys, tty

FLASH_MAX_ADDR = 11008
LENGTHS = {b"id": 3, b"da": 3, b"rd": 5, b"wr": 6, b"rw": 6}

version = int(sys.argv[1]) if len(sys.argv) > 1 else 4
flash = bytearray(b"\xff" * FLASH_MAX_ADDR)
board, port = os.openpty()
tty.setraw(port)
print(os.ttyname(port), flush=True)

buf = b""
while True:
	buf += os.read(board, 4096)
	while buf:
		n = LENGTHS.get(buf[:2], 0)
		if buf[:1] == b"\n":
			buf = buf[1:]
		elif n and len(buf) >= n and buf[n - 1:n] == b"\n":
			cmd, buf = buf[:n], buf[n:]
			addr = cmd[2] * 256 + cmd[3] if n > 3 else 0
			if cmd[:2] == b"id":
				os.write(board, b"DM_ICS_" + bytes([version]))
			elif cmd[:2] == b"da":
				flash[:] = b"\xff" * FLASH_MAX_ADDR
			elif addr >= FLASH_MAX_ADDR:
				pass
			elif cmd[:2] == b"rd":
				os.write(board, flash[addr:addr + 1])
			elif cmd[:2] == b"wr":
				flash[addr] &= cmd[4]
			else:
				flash[addr] = cmd[4]
		elif len(buf) >= (n or 2):
			end = buf.find(b"\n")
			if end < 0:
				break
			buf = buf[end + 1:]
		else:
			break
