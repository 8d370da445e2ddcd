#!/usr/bin/env python3
"""Build an ANMT animation record (read by unnamed.AnimationData.load) from a small text source.

usage: imported by tools/mkres.py for NAME.anmts sources (record name NAME.anmt), or
       python3 tools/anmt.py SOURCE.anmts > RECORD

Source (one statement per line, '#' starts a comment line):
    actions N            number of actions (default 8); every action shows the single frame
    box L R T B          hit box: left, right, top, bottom offsets (default -8 8 -24 0)
    part IMAGE X Y       one image drawn centred at (X, Y) from the anchor, in order (later on top)
    blink T              a second, empty frame: the parts show T ticks, then nothing T ticks (a flashing mark)
The animation has one frame made of the parts; each part is one sprite piece showing a whole
image (box size -1), and the images are named (looked up in the resource cache by name).
"""

import struct
import sys


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def body(text, name):
    actions, box, parts, blink = 8, (-8, 8, -24, 0), [], 0
    for line in text.splitlines():
        w = line.split()
        if not w or w[0].startswith('#'):
            continue
        if w[0] == 'actions':
            actions = int(w[1])
        elif w[0] == 'box':
            box = tuple(int(v) for v in w[1:5])
        elif w[0] == 'part':
            parts.append((w[1], int(w[2]), int(w[3])))
        elif w[0] == 'blink':
            blink = int(w[1])
        else:
            raise ValueError('anmt: unknown statement %r' % line)
    left, right, top, bottom = box
    h = lambda *v: struct.pack('>%dh' % len(v), *v)
    # header: originX/originY are the top/bottom of the box, boundsX/boundsY its left/right
    out = utf(name) + struct.pack('>b', 1) + h(top, bottom, left, right, right - left, bottom - top, 1)
    # full boxes (image, x, y, w, h) with a -1 size: the whole image, also when drawn mirrored
    out += struct.pack('>?', False)
    out += h(actions)
    for _ in range(actions):
        out += struct.pack('>bb', 1, -1) + h(0, 0, 0, 0) + (h(2, 0, 1) if blink else h(1, 0))
    out += h(2 if blink else 1) + h(0, blink or 1, len(parts))
    for i, (_, x, y) in enumerate(parts):
        out += h(i, x, y, 0)
    if blink:
        out += h(0, blink, 0)
    out += h(len(parts))
    for i in range(len(parts)):
        out += h(i, 1) + h(i, 0, 0, 0) + h(0, 0, 0, 0)
    out += h(len(parts))
    for i in range(len(parts)):
        out += h(i, 0, 0, -1, -1)
    out += h(len(parts))
    for image, _, _ in parts:
        out += utf(image)
    return out


def build(text, name):
    """(record name, complete ANMT record) for the source text of NAME.anmts."""
    b = body(text, name)
    head = utf(name) + bytes([1, 0, 0])
    return name, b'ANMT' + struct.pack('>i', 4 + 4 + len(head) + len(b) + 4) + head + b + b'AEND'


if __name__ == '__main__':
    with open(sys.argv[1], encoding='utf-8') as f:
        n = sys.argv[1].rsplit('/', 1)[-1].rsplit('.', 1)[0] + '.anmt'
        sys.stdout.buffer.write(build(f.read(), n)[1])
