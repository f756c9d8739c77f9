"""Sounds 85-94 (SoundPlayer: Manager.createPlayer(..., "audio/AMR")) and music 95
("audio/midi"). The effects are placeholders: an AMR-NB header and NO_DATA frames
(silence; MicroEmulator cannot play AMR and SoundPlayer swallows the failure).
95 is a short Standard MIDI File that loops cleanly (it ends on the bar line)."""
import struct


def amr_silence(ms):
    frames = max(1, ms // 20)
    return b"#!AMR\n" + b"\x7c" * frames       # FT 15 (NO_DATA), Q 1, no speech bits


def _vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.append(0x80 | (n & 0x7F))
        n >>= 7
    return bytes(reversed(out))


def midi_tune():
    tpq = 96
    ev = bytearray()
    ev += _vlq(0) + b"\xff\x51\x03" + (500000).to_bytes(3, "big")     # 120 bpm
    ev += _vlq(0) + b"\xff\x58\x04\x04\x02\x18\x08"                   # 4/4
    ev += _vlq(0) + b"\xc0\x0b"                                        # vibraphone
    ev += _vlq(0) + b"\xc1\x20"                                        # acoustic bass
    melody = [(72, 1), (76, 1), (79, 1), (76, 1), (77, 1), (81, 1), (79, 2),
              (76, 1), (72, 1), (74, 1), (76, 1), (72, 4)]
    bass = [48, 53, 55, 48]
    # interleave: bass note at each bar start, melody in eighths (1 = eighth note)
    t = 0
    events = []
    for note, length in melody:
        events.append((t, 0x90, note, 96))
        events.append((t + length * tpq // 2 - 4, 0x80, note, 0))
        t += length * tpq // 2
    for bar, note in enumerate(bass):
        events.append((bar * 4 * tpq, 0x91, note, 80))
        events.append((bar * 4 * tpq + 4 * tpq - 8, 0x81, note, 0))
    events.sort(key=lambda e: (e[0], e[1] & 0xF0 == 0x90))
    now = 0
    for when, status, note, vel in events:
        ev += _vlq(when - now) + bytes((status, note, vel))
        now = when
    end = 4 * 4 * tpq
    ev += _vlq(end - now) + b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, tpq) + b"MTrk" + struct.pack(">I", len(ev)) + bytes(ev)


def parse_midi(buf):
    """Checks the SMF structure (header, one track ending in End of Track); returns the notes."""
    if buf[:4] != b"MThd":
        raise ValueError("no MThd")
    hl, fmt, ntrk, div = struct.unpack(">IHHH", buf[4:14])
    if hl != 6 or fmt != 0 or ntrk != 1:
        raise ValueError("unexpected MIDI header")
    if buf[14:18] != b"MTrk":
        raise ValueError("no MTrk")
    tl = struct.unpack(">I", buf[18:22])[0]
    trk = buf[22:22 + tl]
    i = 0
    notes = 0
    status = None
    ended = False
    while i < len(trk):
        d = 0
        while True:
            b = trk[i]; i += 1
            d = (d << 7) | (b & 0x7F)
            if not b & 0x80:
                break
        b = trk[i]
        if b == 0xFF:
            typ, ln = trk[i + 1], trk[i + 2]
            i += 3 + ln
            if typ == 0x2F:
                ended = True
                break
            continue
        if b & 0x80:
            status = b
            i += 1
        if status is None:
            raise ValueError("running status without status")
        hi = status & 0xF0
        if hi in (0xC0, 0xD0):
            i += 1
        else:
            if hi == 0x90 and trk[i + 1]:
                notes += 1
            i += 2
    if not ended or i != len(trk):
        raise ValueError("track does not end with End of Track")
    return notes


SOUNDS = {85: 600, 86: 400, 87: 300, 88: 300, 89: 500, 90: 400, 91: 500, 92: 400, 93: 200, 94: 300}
