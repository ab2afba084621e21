#!/usr/bin/env python3
"""Stand-in for the altimeter device (an Arduino on a serial port); not the device's firmware.

Opens a pseudo-terminal, links it as /dev/ttyACM0 and answers the lines that DalreVex sends:
READ (Info line, header, one line per sample of FLIGHT.csv, END), COMPID followed by a number,
and reset (forgets the flight, answers reset_complete). Given SILENT_AFTER, it stops answering
anything after sending that many samples of a READ, as a device that hangs or loses power.

Usage (as root): python3 stubs/altimeter.py FLIGHT.csv [SERIAL [SILENT_AFTER]]
"""
import csv
import os
import pty
import select
import signal
import sys
import tty

LINK = "/dev/ttyACM0"
FIRMWARE = "1.0"


def load_flight(path):
    """Rows of time,altitude,pressure,x_accel,y_accel,z_accel; a header line is skipped."""
    samples = []
    with open(path, newline="") as f:
        for row in csv.reader(f):
            try:
                samples.append([float(v) for v in row[:6]])
            except (ValueError, IndexError):
                continue
    return samples


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: altimeter.py FLIGHT.csv [SERIAL [SILENT_AFTER]]")
    samples = load_flight(sys.argv[1])
    serial = sys.argv[2] if len(sys.argv) > 2 else "1042"
    silent_after = int(sys.argv[3]) if len(sys.argv) > 3 else None
    competitor, silent = 0, False

    master, slave = pty.openpty()
    tty.setraw(slave)  # the slave stays open, so the link outlives each open and close of the port
    if os.path.lexists(LINK):
        os.remove(LINK)
    os.symlink(os.ttyname(slave), LINK)

    def stop(*_):
        raise SystemExit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print(f"altimeter: {LINK} -> {os.ttyname(slave)}, {len(samples)} samples", flush=True)

    def send(line):
        os.write(master, (line + "\r\n").encode())

    pending, expect_compid = b"", False
    try:
        while True:
            if not select.select([master], [], [], 0.5)[0]:
                continue
            pending += os.read(master, 1024)
            while b"\n" in pending:
                raw, pending = pending.split(b"\n", 1)
                line = raw.decode(errors="replace").strip()
                if silent:
                    continue
                if expect_compid:
                    expect_compid = False
                    try:
                        competitor = int(float(line))
                        continue
                    except ValueError:
                        pass  # not a number: a command of its own
                if line == "COMPID":
                    expect_compid = True
                elif line == "READ":
                    send(f"Info,{serial},{FIRMWARE},{competitor}")
                    send("Time,Altitude,Pressure,X_Accel,Y_Accel,Z_Accel")
                    for i, s in enumerate(samples):
                        if i == silent_after:
                            silent = True
                            break
                        send(",".join(f"{v:g}" for v in s))
                    else:
                        send("END")
                elif line == "reset":
                    samples = []
                    send("reset_complete")
    finally:
        if os.path.islink(LINK) and os.readlink(LINK) == os.ttyname(slave):
            os.remove(LINK)


if __name__ == "__main__":
    main()
