#!/usr/bin/env python3
"""Encode a readable XML view source into the BXML body read by unnamed.MarkupStreamReader.

usage: python3 tools/bxml.py SOURCE.xml > BODY        (or import bxml; bxml.encode(text))

Body layout (big-endian, UTF = u2 length + modified UTF-8), one element for the whole tree:
    element := u1 type ; u1 attrCount ; attrCount x attr ; u2 childCount ; childCount x element
    attr    := u1 id ; u1 kind ; value
      kind 0: UTF text                                  setAttribute(id, text)
      kind 1: s4 n ; n bytes                            setAttributeBytes(id, bytes)
      kind 2: u1 n ; n x UTF field name ; UTF expression  addAction(id, names, expression)

Source rules:
  * element names are the widget type names of MarkupStreamReader.widgetTypeNames (below), or
    tNN for a bare type code;
  * attribute names are the names in ATTRIBUTES, or aNN for a bare attribute id; "class" holds
    the style classes (id 255, names separated by spaces);
  * a value containing {field} is a data binding (kind 2): the fields named in braces are the
    argument names and the whole value is the expression, filled in from the data provider;
  * <bytes attr="NAME"> with one child element encodes that element as the bytes of attribute
    NAME (kind 1), e.g. the row template of a list: <bytes attr="template"><item>..</item></bytes>.
"""

import re
import struct

from mkres import utf  # Java writeUTF
import sys
import xml.etree.ElementTree as ET

WIDGET_TYPES = [
    "widget", "br", "container", "link", "check", "w5", "desktop", "actions", "list", "item",
    "popup", "image", "choice", "choices", "text", "textblock", "input", "imgtext", "box", "boxfocus",
    "document", "body", "scrollpane", "cursor", "slider", "fill", "scrollbar", "knob", "nested", "view",
    "screen", "menubar", "buttonbar", "leftkey", "rightkey", "w35", "scroll", "content", "bar", "upmark",
    "downmark", "page", "w42", "w43", "menuarea", "softleft", "softright", "menu", "menuview", "w49",
    "menuoverlay", "anim", "world",
]

ATTRIBUTES = {
    "id": 0, "include": 1, "value": 2, "style": 3, "src": 4, "transform": 6, "w": 7, "h": 8,
    "frames": 9, "duration": 10, "level": 12, "step": 13, "label": 15, "kind": 16,
    "maxlength": 17, "markup": 18, "enabled": 21, "menulabel": 23, "visible": 27, "touch": 29,
    "touchhover": 31, "touchactive": 32, "vertical": 33, "drag": 34, "scrollable": 35,
    "indicators": 36, "template": 37, "fullscreen": 41, "mirrored": 42, "prevkey": 43,
    "nextkey": 44, "wrap": 48, "onfocus": 49, "onblur": 50, "action": 51, "onchange": 52,
    "charset": 56, "sequence": 57, "count": 60, "rowcolors": 61, "hidden": 66, "clip": 67,
    "cache": 65, "history": 69, "class": 255,
}

BINDING = re.compile(r"\{([^{}]+)\}")


def type_code(tag):
    if tag in WIDGET_TYPES:
        return WIDGET_TYPES.index(tag)
    if re.fullmatch(r"t\d+", tag):
        return int(tag[1:])
    raise ValueError("unknown widget type <%s>" % tag)


def attribute_id(name):
    if name in ATTRIBUTES:
        return ATTRIBUTES[name]
    if re.fullmatch(r"a\d+", name):
        return int(name[1:])
    raise ValueError("unknown attribute %r" % name)


def encode_attribute(name, value):
    ident = attribute_id(name)
    fields = BINDING.findall(value)
    if fields and ident != 255:
        names = []
        for f in fields:
            if f not in names:
                names.append(f)
        return (struct.pack(">BBB", ident, 2, len(names)) + b"".join(utf(n) for n in names)
                + utf(value))
    return struct.pack(">BB", ident, 0) + utf(value)


def encode_element(el):
    attrs = [encode_attribute(k, v) for k, v in el.attrib.items()]
    children = []
    for child in el:
        if child.tag == "bytes":
            inner = list(child)
            if len(inner) != 1:
                raise ValueError("<bytes> needs exactly one child element")
            data = encode_element(inner[0])
            attrs.append(struct.pack(">BBi", attribute_id(child.get("attr")), 1, len(data)) + data)
        else:
            children.append(encode_element(child))
    if len(attrs) > 255:
        raise ValueError("too many attributes on <%s>" % el.tag)
    return (struct.pack(">BB", type_code(el.tag), len(attrs)) + b"".join(attrs)
            + struct.pack(">H", len(children)) + b"".join(children))


def encode(xml_text):
    """The BXML body of the XML source's root element."""
    return encode_element(ET.fromstring(xml_text))


if __name__ == "__main__":
    with open(sys.argv[1], encoding="utf-8") as f:
        sys.stdout.buffer.write(encode(f.read()))
