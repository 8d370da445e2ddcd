"""Resource server of the stand-in (see core.py): update check 101/1 and on-demand fetch 101/11.

state['rver'] is the server's resource version (default "1.0", the client's built-in one); a client
whose clientInfo names an older rver gets state['res_update'] (names of built resources, default
mdata.pack) in the 101/1 reply. res_state(client_info) gives the login replies' resState byte;
proxy_push() the push 1/-6 that login replies carry so the client fetches the proxy list
(/wap/cinit.jsp, served by main.py) and caches it in RMS "proxy".
"""

import struct

from core import Out, config, log, on, push, resources, state


def info_value(info, key):
    for part in info.split('|'):
        if part.startswith(key + '='):
            return part[len(key) + 1:]
    return ''


def older(v, w):
    def parts(s):
        return [int(p) if p.isdigit() else 0 for p in s.split('.')] if s else [0]
    return parts(v) < parts(w)


def res_state(client_info):
    """1 = the client's resources are older than the server's (update), 0 = only check."""
    return 1 if older(info_value(client_info, 'rver'), state.get('rver', '1.0')) else 0


def proxy_push():
    """1/-6: where the proxy list and resources are, and "fetch the proxy list now"."""
    http = '127.0.0.1:%d' % config['http']
    return push(1, -6, Out().utf('pxyurl=%s/wap/cinit.jsp|resurl=%s/wap/cres.jsp|pxyup=y' % (http, http)))


def find(name):
    """A built resource, or a member of a built pack."""
    if name in resources:
        return resources[name]
    for pack, data in list(resources.items()):
        if not pack.endswith('.pack'):
            continue
        pos = 8 + 2 + struct.unpack_from('>H', data, 8)[0] + 3
        if data[pos:pos + 4] != b'\0\0\0\0':
            continue
        n = struct.unpack_from('>h', data, pos + 4)[0]
        pos += 6
        index = []
        for _ in range(n):
            ln = struct.unpack_from('>H', data, pos)[0]
            index.append((data[pos + 2:pos + 2 + ln].decode('utf-8', 'replace'),
                          struct.unpack_from('>i', data, pos + 2 + ln)[0]))
            pos += 2 + ln + 4
        start = 0
        for member, end in index:
            if member == name:
                return data[pos + start:pos + end]
            start = end
    return None


@on(101, 1)
def update(sess, cmd):
    info = cmd.utf()
    wants = cmd.bool()
    client, server = info_value(info, 'rver'), state.get('rver', '1.0')
    names = state.get('res_update', ['mdata.pack']) if wants and older(client, server) else []
    out = Out().utf(state.get('version', '1.0.3')).utf(server if names else client).int(len(names))
    for n in names:
        out.int(len(resources[n])).bytes(resources[n])
    return out


@on(101, 11)
def fetch(sess, cmd):
    name = cmd.utf()
    data = find(name)
    if data is None:
        log('resource: no %s' % name)
        return Out(kind=-100)   # a failure reply: the model stays empty and the wait ends
    return Out().int(len(data)).bytes(data)
