#!/usr/bin/env python3
"""Build an SCNE scene record (GameBoard.readBody) from a small text map source.

usage: python3 tools/scne.py SOURCE > RECORD     (or import scne; scne.load(path) / scne.build(src))

Source: "key = value" lines ('#' starts a comment), then a line "grid:" and the rows of the map,
one character per 16-px tile. Keys:
    name = 新手村                   record name (default: the file name)
    <c> = tile R G B [block]        legend: char c draws a 16x16 tile of that colour (a darker dot
                                    in its corner shows movement); "block" marks it not walkable
    marker <c> = NAME SPEC          a marker at every cell showing char c (drawn as the first
                                    legend tile): NAME cj/cj1 = portal, SPEC "target#x,y"; NAME jb =
                                    script marker, SPEC "...#anim", script text in "script <c> = .."
    script <c> = line1|line2        the script text of the jb marker <c> (lines joined by newlines)
Other keys are left to the reader of the source (the server keeps map data there: id, start, npc..);
keys['_lines'] lists them all in order, repeated keys included.
The tileset is one inline CPNG record (name "tiles_<name>.cpng"), so the scene needs no other file.
"""

import os
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import mkres  # noqa: E402


def parse(text, default_name='scene'):
    """-> (keys dict, legend list [(char, rgb, block)], markers {char: (name, spec)}, grid rows)."""
    keys, legend, markers, scripts, grid, in_grid = {'name': default_name}, [], {}, {}, [], False
    for line in text.splitlines():
        if in_grid:
            if line.strip():
                grid.append(line.rstrip('\n'))
            continue
        s = line.strip()
        if not s or s.startswith('#'):
            continue
        if s == 'grid:':
            in_grid = True
            continue
        k, v = [p.strip() for p in s.split('=', 1)]
        w = v.split()
        if len(k) == 1 and w and w[0] == 'tile':
            legend.append((k, tuple(int(c) for c in w[1:4]), 'block' in w[4:]))
        elif k.startswith('marker '):
            markers[k[7:].strip()] = (w[0], w[1] if len(w) > 1 else '')
        elif k.startswith('script '):
            scripts[k[7:].strip()] = v.replace('|', '\n')
        else:
            keys[k] = v
            keys.setdefault('_lines', []).append((k, v))
    return keys, legend, {c: m + (scripts.get(c, ''),) for c, m in markers.items()}, grid


def tileset_png(legend):
    """One row of 16x16 tiles, one per legend entry, RGBA."""
    w = 16 * len(legend)
    rows = []
    for y in range(16):
        row = bytearray(b'\0')
        for _, (r, g, b), block in legend:
            for x in range(16):
                dot = (x < 3 and y < 3) or (block and (x + y) % 8 == 0)
                f = 0.6 if dot else 1.0
                row += bytes([int(r * f), int(g * f), int(b * f), 255])
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, 16, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))


def body(keys, legend, markers, grid):
    idx = {c: i for i, (c, _, _) in enumerate(legend)}
    tiles = 'tiles_%s.cpng' % keys.get('id', 'x')
    rec = mkres.record('.cpng', tiles, mkres.cpng_body(tileset_png(legend)))
    out = struct.pack('>h', 1) + mkres.utf(tiles) + struct.pack('>i', len(rec)) + rec
    out += struct.pack('>hh', len(legend), 6)
    for i in range(len(legend)):
        out += struct.pack('>6h', 0, i * 16, 0, 16, 16, 0)
    out += struct.pack('>h', 2 * len(legend))
    for i in range(len(legend)):
        out += struct.pack('>hh', i, 0)
    out += b'\0'                                     # no animated tiles
    found = [(x, y, markers[c]) for y, row in enumerate(grid) for x, c in enumerate(row) if c in markers]
    out += struct.pack('>b', len(found))
    for x, y, (name, spec, script) in found:
        out += struct.pack('>bb', x, y) + mkres.utf(name) + mkres.utf(spec)
        if name == 'jb':
            raw = script.encode('utf-8')
            out += struct.pack('>i', len(raw)) + raw
    width = max(len(r) for r in grid)
    out += struct.pack('>bb', len(grid), width)
    for row in grid:
        for c in row.ljust(width, legend[-1][0]):
            i = idx.get(c, 0)
            out += struct.pack('>Bb', i + 1, 15 if legend[i][2] else 0)   # 4 blocked quarters
    return out


def record(name, data):
    head = mkres.utf(name) + bytes([mkres.FLAGS, 0, 0])
    return b'SCNE' + struct.pack('>i', 12 + len(head) + len(data)) + head + data + b'SEND'


def build(text, name='scene'):
    keys, legend, markers, grid = parse(text, name)
    return record(name, body(keys, legend, markers, grid))


def load(path):
    """-> (keys, SCNE record bytes) of a source file; the record is named after the file."""
    with open(path, encoding='utf-8') as f:
        text = f.read()
    name = os.path.basename(path)
    return parse(text, name)[0], build(text, name)


if __name__ == '__main__':
    sys.stdout.buffer.write(load(sys.argv[1])[1])
