#!/usr/bin/env python3
"""Build the resource records the client loads from editable sources.

usage: python3 tools/mkres.py [SRC_DIR] OUT_DIR
       SRC_DIR defaults to src/main/res next to this tools/ directory.

Every source keeps the file name of the record it becomes; the build writes one output file per
source into OUT_DIR (files there end up at the jar root, where ModelCache looks for "/<name>").
Subdirectories of SRC_DIR other than *.pack/ are walked too, and their outputs also go flat into
OUT_DIR (the client drops directories from names).

Record framing (all big-endian, UTF = u2 length + modified UTF-8), see AbstractModel:
    u4 type tag | u4 length | UTF name | u1 flags | u1 compressionFlags | u1 extra | body | u4 end tag
    length = size of the whole record, both tags included.
    flags  = cache policy (AbstractModel.encoding): 1 = kept for the whole run. Always 1 here.

Sources:
  NAME.bprp   text, one entry per line ('#' starts a comment line, blank lines ignored):
                  key = value                 string (SPRP type 0)
                  key = v1|v2|v3              string array (2+ values)
                  key:int = 12                int (type 1); decimal or 0x hex; v1|v2 = int array
                  k1|k2 = value               several keys sharing the same values
              Whitespace around keys and values is stripped.
  NAME.cxml   CSV text (UTF-8, Python csv rules, '#' lines ignored). The first row is the header:
              "key,<column>,<column>,..."; every later row is "<row key>,<value>,...".
              Body written (ArrayLoader): s2 C, C x UTF column, s2 R, R x {UTF key, C x UTF value}.
  NAME.pack/  directory; every source inside (sorted by name) becomes a member. Body (PackageModel):
              s4 0, s2 N, N x {UTF member name, s4 cumulative end offset}, then the members back to
              back: complete records, or raw PNG files for members named *.png.
  NAME.cpng   a standard PNG file, stripped to the CPNG body (PngImage): IHDR payload, then
              s4 IDAT length + IDAT when there is no palette, else s4 PLTE length + PLTE,
              u1 tRNS flag (+ s4 length + tRNS), s4 IDAT length + IDAT. Several IDAT chunks are
              joined; other chunks are dropped. A source whose text starts with "blank" is a
              placeholder: "blank W H [RRGGBBAA]" makes a W x H image of that colour
              (default fully transparent).
  NAME.png    copied as it is (raw PNG, no header; ModelImage). "blank W H [RRGGBBAA]" works too.
  NAME.wav    copied as it is (a sound the server names, played by Game.playSound).
  NAME.gcss   text, kept as the raw body of a GCSS record.
  NAME.anmts  text animation source, built into the ANMT record NAME.anmt by tools/anmt.py (format there).
  NAME.scns   text map source (also .scne), built into an SCNE scene record by tools/scne.py (format there).
  NAME.bstm   text event table (Component data block, attributes 29-32; read by Component.applyDataEntry),
              one "code = event" line per entry ('#' comments). Body (BSTM): s4 flag mask (the codes
              OR-ed), then per entry s4 code, u2 length + event text bytes.
  NAME.bxml   XML text, encoded by tools/bxml.py encode(xml_text) -> bytes (BXML record); skipped
              with a warning when bxml.py is missing.
"""

import csv
import os
import struct
import sys
import zlib

TAGS = {
    '.pack': (b'PACK', b'PEND'),
    '.bprp': (b'SPRP', b'SEND'),
    '.cxml': (b'CXML', b'CEND'),
    '.cpng': (b'CPNG', b'CEND'),
    '.gcss': (b'GCSS', b'BEND'),
    '.bxml': (b'BXML', b'BEND'),
    '.bstm': (b'BSTM', b'BEND'),
}
FLAGS = 1


def utf(s):
    """Java writeUTF: u2 length + modified UTF-8 (NUL as C0 80, supplementary chars as surrogates)."""
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if c > 0xFFFF:
            c -= 0x10000
            for u in (0xD800 + (c >> 10), 0xDC00 + (c & 0x3FF)):
                out += bytes([0xE0 | (u >> 12), 0x80 | ((u >> 6) & 0x3F), 0x80 | (u & 0x3F)])
        elif 1 <= c <= 0x7F:
            out.append(c)
        elif c <= 0x7FF:
            out += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else:
            out += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    if len(out) > 0xFFFF:
        raise ValueError('string too long for UTF: %r...' % s[:20])
    return struct.pack('>H', len(out)) + bytes(out)


def record(ext, name, body, extra=0):
    start, end = TAGS[ext]
    head = utf(name) + bytes([FLAGS, 0, extra])
    length = 4 + 4 + len(head) + len(body) + 4
    return start + struct.pack('>i', length) + head + body + end


def lines_of(path):
    with open(path, encoding='utf-8-sig') as f:
        for n, line in enumerate(f, 1):
            s = line.strip()
            if s and not s.startswith('#'):
                yield n, s


def bprp_body(path):
    entries = []
    for n, line in lines_of(path):
        if '=' not in line:
            raise ValueError('%s:%d: expected "key = value"' % (path, n))
        key, value = line.split('=', 1)
        key, value = key.strip(), value.strip()
        kind = 0
        if key.endswith(':int'):
            key, kind = key[:-4].strip(), 1
            for v in value.split('|'):
                int(v, 16) if v.startswith('0x') else int(v)
        entries.append(utf(key) + bytes([kind]) + utf('|'.join(v.strip() for v in value.split('|'))))
    return struct.pack('>i', len(entries)) + b''.join(entries)


def bstm_body(path):
    mask, out = 0, b''
    with open(path, encoding='utf-8') as f:
        for line in f:
            if line.strip() and not line.lstrip().startswith('#'):
                code, event = (x.strip() for x in line.split('=', 1))
                mask |= int(code)
                out += struct.pack('>i', int(code)) + utf(event)
    return struct.pack('>i', mask) + out


def cxml_body(path):
    with open(path, encoding='utf-8-sig', newline='') as f:
        rows = [r for r in csv.reader(l for l in f if l.strip() and not l.lstrip().startswith('#'))]
    if not rows or rows[0][0].strip() != 'key':
        raise ValueError('%s: first row must be the header "key,<column>,..."' % path)
    columns = [c.strip() for c in rows[0][1:]]
    out = struct.pack('>h', len(columns)) + b''.join(utf(c) for c in columns)
    out += struct.pack('>h', len(rows) - 1)
    for r in rows[1:]:
        r = [c.strip() for c in r]
        if len(r) - 1 > len(columns):
            raise ValueError('%s: row %r has more values than columns' % (path, r[0]))
        r += [''] * (len(columns) + 1 - len(r))
        out += b''.join(utf(c) for c in r)
    return out


def blank_png(spec):
    parts = spec.split()
    w, h = int(parts[1]), int(parts[2])
    rgba = bytes.fromhex(parts[3]) if len(parts) > 3 else b'\0\0\0\0'
    raw = b''.join(b'\0' + rgba * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def png_bytes(path):
    with open(path, 'rb') as f:
        data = f.read()
    if data.startswith(b'blank'):
        return blank_png(data.decode('ascii'))
    if not data.startswith(b'\x89PNG\r\n\x1a\n'):
        raise ValueError('%s: not a PNG file' % path)
    return data


def cpng_body(png):
    chunks, pos = {}, 8
    while pos < len(png):
        n, kind = struct.unpack('>I4s', png[pos:pos + 8])
        chunks.setdefault(kind, []).append(png[pos + 8:pos + 8 + n])
        pos += 12 + n
    idat = b''.join(chunks[b'IDAT'])
    out = chunks[b'IHDR'][0]
    if b'PLTE' in chunks:
        plte = chunks[b'PLTE'][0]
        out += struct.pack('>i', len(plte)) + plte
        if b'tRNS' in chunks:
            trns = chunks[b'tRNS'][0]
            out += b'\1' + struct.pack('>i', len(trns)) + trns
        else:
            out += b'\0'
    return out + struct.pack('>i', len(idat)) + idat


def load_bxml():
    here = os.path.dirname(os.path.abspath(__file__))
    if not os.path.exists(os.path.join(here, 'bxml.py')):
        return None
    sys.path.insert(0, here)
    import bxml
    return bxml.encode


def build(path, bxml_encode):
    """Returns (output name, bytes), or None for a source that cannot be built here."""
    name = os.path.basename(path.rstrip('/'))
    ext = os.path.splitext(name)[1]
    if os.path.isdir(path):
        if ext != '.pack':
            return None
        members = [m for m in (build(os.path.join(path, n), bxml_encode) for n in sorted(os.listdir(path))) if m]
        index, blobs, end = b'', b'', 0
        for member_name, blob in members:
            end += len(blob)
            index += utf(member_name) + struct.pack('>i', end)
            blobs += blob
        return name, record(ext, name, struct.pack('>ih', 0, len(members)) + index + blobs)
    if ext == '.bprp':
        return name, record(ext, name, bprp_body(path))
    if ext == '.cxml':
        return name, record(ext, name, cxml_body(path))
    if ext == '.bstm':
        return name, record(ext, name, bstm_body(path))
    if ext == '.cpng':
        return name, record(ext, name, cpng_body(png_bytes(path)))
    if ext == '.png':
        return name, png_bytes(path)
    if ext == '.wav':
        with open(path, 'rb') as f:
            return name, f.read()
    if ext == '.gcss':
        with open(path, 'rb') as f:
            return name, record(ext, name, f.read())
    if ext == '.bxml':
        if bxml_encode is None:
            print('mkres: skipped %s (tools/bxml.py missing)' % path, file=sys.stderr)
            return None
        with open(path, encoding='utf-8') as f:
            return name, record(ext, name, bxml_encode(f.read()))
    if ext == '.anmts':
        sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
        import anmt
        with open(path, encoding='utf-8') as f:
            return anmt.build(f.read(), name[:-1])
    if ext in ('.scns', '.scne'):
        sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
        import scne
        with open(path, encoding='utf-8') as f:
            return name, scne.build(f.read(), name)
    print('mkres: ignored %s' % path, file=sys.stderr)
    return None


def main(argv):
    if len(argv) == 2:
        src, out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res'), argv[1]
    elif len(argv) == 3:
        src, out = argv[1], argv[2]
    else:
        print(__doc__.split('\n\n')[1], file=sys.stderr)
        return 2
    os.makedirs(out, exist_ok=True)
    bxml_encode = load_bxml()
    count = 0
    for root, dirs, files in os.walk(src):
        packs = [d for d in dirs if d.endswith('.pack')]
        dirs[:] = sorted(d for d in dirs if not d.endswith('.pack'))
        for n in sorted(files) + sorted(packs):
            built = build(os.path.join(root, n), bxml_encode)
            if built:
                with open(os.path.join(out, built[0]), 'wb') as f:
                    f.write(built[1])
                count += 1
    print('mkres: %d resources written to %s' % (count, out))
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv))
