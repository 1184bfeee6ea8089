#!/bin/sh
# Stand-in for the Arduino board: a virtual serial port (a pseudo-terminal) at the path that
# data/com.txt names, bridged to this terminal. Each line typed here goes to the sketch; what the
# sketch writes comes out here. It answers nothing by itself: type the board's lines (see README).
exec socat -d -d pty,raw,echo=0,link="${1:-/tmp/mybar-board}" STDIO
