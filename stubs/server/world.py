"""World stand-in: maps, walking, portals, world map, fly slots, NPC talk and gathering.

Maps are the sources stubs/server/maps/<id>.map (tools/scne.py builds their SCNE scenes; the keys
id, name, mnmp, start, npc, npcopt, gather are read here). What a player does is kept in
state['world']: the map and tile of each role (3/10 reports, portals, flights), the fly slots and
the points gathered out.

enter_map(sess) -> the pushes that put the session's role on its map (3/-1 map + position, then
3/-5 NPCs and 3/-7 gather points, then what other modules add through state['enter_map_hooks']:
fn(sess, map_id) -> list of pushes, e.g. the monsters of the map).
"""

import glob
import os
import sys
import time

from core import ROOT, Out, log, on, on_disconnect, push, rid, sessions, state

sys.path.insert(0, os.path.join(ROOT, 'tools'))
import scne  # noqa: E402

HERE = os.path.dirname(os.path.abspath(__file__))


def load_maps():
    maps = {}
    for path in sorted(glob.glob(os.path.join(HERE, 'maps', '*.map'))):
        keys, record = scne.load(path)
        m = {'id': int(keys['id']), 'name': keys['name'], 'mnmp': keys.get('mnmp', ''), 'scne': record,
             'start': tuple(int(v) for v in keys['start'].split(',')), 'npcs': {}, 'gather': {}}
        for k, v in keys['_lines']:
            w = k.split()
            if w[0] == 'npc':
                x, y, name, chan = v.split(',')
                m['npcs'][int(w[1])] = {'id': int(w[1]), 'name': name, 'amt': 'npc_npc.anmt', 'mapx': int(x),
                                        'mapy': int(y), 'chan': chan, 'icon': '', 'opts': []}
            elif w[0] == 'npcopt':
                m['npcs'][int(w[1])]['opts'].append(v.split('|'))
            elif w[0] == 'gather':
                x, y, name, skil, oput, mstr = v.split(',')
                m['gather'][int(w[1])] = {'id': int(w[1]), 'name': name, 'amt': 'gat_pt.anmt', 'skil': skil,
                                          'mapx': int(x), 'mapy': int(y), 'oput': oput, 'mstr': int(mstr),
                                          'desc': '每次采集得到一份%s。' % oput}
        maps[m['id']] = m
    log('world: maps', sorted(maps))
    return maps


MAPS = load_maps()
W = state.setdefault('world', {'pos': {}, 'placed': {}, 'slots': {}, 'gathered': {}})
state.setdefault('enter_map_hooks', [])


def position(sess):
    """[map id, tile x, tile y] of the session's role (a new role starts on the first map)."""
    first = MAPS[min(MAPS)]
    return W['pos'].setdefault(rid(sess), [first['id'], first['start'][0], first['start'][1]])


def enter_map(sess, map_id=None, x=None, y=None):
    pos = position(sess)
    if map_id is not None:
        leave(sess)
        pos[:] = [map_id, x, y]
        W['placed'][rid(sess)] = time.time()
    m = MAPS[pos[0]]
    # the loading screen (3/-13) always comes first: the client's 3/-1 releases it
    items = [push(3, -13, Out().utf('正在进入%s...' % m['name'])),
             push(3, -1, Out().record('map', m).int(pos[1]).int(pos[2]))]
    npcs = Out().short(len(m['npcs']))
    for n in m['npcs'].values():
        npcs.record('npc', n)
    items.append(push(3, -5, npcs))
    left = [g for g in m['gather'].values() if W['gathered'].get((rid(sess), g['id']), 0) < 3]
    points = Out().short(len(left))
    for g in left:
        points.record('mskl', g)
    items.append(push(3, -7, points))
    for hook in state['enter_map_hooks']:
        items.extend(hook(sess, m['id']) or [])
    return items


def leave(sess):
    """The roles of the map the session's role leaves drop it from their board (3/-12)."""
    for other in others(sess):
        other.send(push(3, -12, Out().short(1).int(rid(sess))))


on_disconnect.append(lambda sess: sess.role and leave(sess))   # a closed connection leaves its map


def others(sess):
    """Sessions whose role stands on the same map as this one's."""
    here = position(sess)[0]
    return [s for s in list(sessions.values()) if s is not sess and s.kind == 'game' and s.role
            and W['pos'].get(rid(s), [None])[0] == here]


@on(3, 10)
def report_move(sess, cmd):
    """int map id, byte n, n x (short x, short y) pixel path, short tile x, short tile y -> ack 778."""
    map_id, n = cmd.int(), cmd.byte()
    path = [(cmd.short(), cmd.short()) for _ in range(n)]
    tx, ty = cmd.short(), cmd.short()
    # a report from the map the role left (before a portal) moves nothing, nor one sent before the client took a
    # move the server made: the new map's report timer (MapScreen 9901) first runs 4 s after the client's 3/-1
    if map_id == position(sess)[0] and time.time() - W['placed'].get(rid(sess), 0) > 3:
        if path:
            tx, ty = path[-1][0] >> 4, path[-1][1] >> 4
        moved = position(sess) != [map_id, tx, ty]
        if moved:
            log('world: role %s on map %d at tile %d,%d' % (rid(sess), map_id, tx, ty))
        position(sess)[:] = [map_id, tx, ty]
        if moved:
            # the other roles on the map see this one walk its path (3/-16, without their own role), then
            # 3/-4 lists the real teams again: 3/-16 lists each role as a team of one
            import social
            pts = path or [(tx * 16 + 8, ty * 16 + 8)]
            for other in others(sess):
                other.send(social.map_teams(other, {rid(sess): pts}), social.team_push(other))
    return Out()


@on(3, 11)
def player_records(sess, cmd):
    """byte n, n x int role id -> 779: byte n, n x (srle record, short x, short y) of those on the map."""
    want = [cmd.int() for _ in range(cmd.byte())]
    found = [s for s in others(sess) if rid(s) in want]
    out = Out().byte(len(found))
    for s in found:
        p = W['pos'][rid(s)]
        out.record('srle', s.role).short(p[1]).short(p[2])
    # the client only stores these records: the next 3/-16 puts them on the board where they stand, then
    # 3/-4 lists the teams again with the members now on the board
    import social
    return [out, social.map_teams(sess), social.team_push(sess)] if found else out


@on(3, 1)
def portal(sess, cmd):
    """int map id, UTF target map (its name, as the portal marker and a task route name it; or its id),
    int tile y, int tile x -> loading text 3/-13, then the new map."""
    cmd.int()
    target = cmd.utf()
    ty, tx = cmd.int(), cmd.int()
    mid = next((m['id'] for m in MAPS.values() if m['name'] == target or str(m['id']) == target), None)
    if mid is None:
        return push(1, -5, Out().utf('传送').utf('此传送点暂未开放').short(0))
    return enter_map(sess, mid, tx, ty)


# World map areas (3/4): realm -> [(map id, icon, x, y offset from the board centre, min/max level, open)]
AREAS = {'rejie': [(1, 'mic_1.cpng', -120, -16, 1, 10, 1), (2, 'mic_2.cpng', 0, -40, 5, 20, 1),
                   (3, 'mic_3.cpng', 110, 8, 20, 40, 0)],
         'mojie': [(4, 'mic_3.cpng', -60, 0, 40, 60, 0)]}
AREA_NAMES = {3: '迷雾沼泽', 4: '幽冥谷'}
LINKS = {'rejie': [(1, 2), (2, 3)], 'mojie': []}


def area_name(map_id):
    return MAPS[map_id]['name'] if map_id in MAPS else AREA_NAMES.get(map_id, str(map_id))


@on(3, 4)
def world_map(sess, cmd):
    """byte 1 + UTF realm (rejie|mojie), or byte 0 (the player's realm) -> 772: UTF realm, short n,
    int selected map id, n x "mmap" record, short links, links x (int from map, int to map)."""
    realm = cmd.utf() if cmd.byte() == 1 else 'rejie'
    areas = AREAS.get(realm, AREAS['rejie'])
    here = position(sess)[0]
    chosen = here if any(a[0] == here for a in areas) else areas[0][0]
    out = Out().utf(realm).short(len(areas)).int(chosen)
    for mid, mico, x, y, minl, maxl, opened in areas:
        out.record('mmap', {'id': mid, 'name': area_name(mid), 'mico': mico, 'mapx': x, 'mapy': y,
                            'minl': minl, 'maxl': maxl, 'open': opened})
    links = LINKS.get(realm, [])
    out.short(len(links))
    for a, b in links:
        out.int(a).int(b)
    return out


@on(3, 5)
def area_info(sess, cmd):
    """int map id -> 773: UTF text shown in a dialog."""
    mid = cmd.int()
    if mid not in MAPS:
        return Out().utf('%s尚未开放。' % area_name(mid))
    m = MAPS[mid]
    here = '（你在这里）' if position(sess)[0] == mid else ''
    return Out().utf('%s%s<br/>NPC：%s<br/>采集：%s' % (m['name'], here, '、'.join(n['name'] for n in m['npcs'].values()) or '无',
                                                   '、'.join(g['name'] for g in m['gather'].values()) or '无'))


@on(3, 9)
def refresh_map(sess, cmd):
    """(更新) -> the role's map again at its kept tile (3/-13, 3/-1 and what comes with them)."""
    return enter_map(sess)


@on(3, 6)
def fly_to_area(sess, cmd):
    """int map id -> the map at its start tile (3/-1), or a notice when the area is closed."""
    mid = cmd.int()
    if mid not in MAPS:
        return push(1, -5, Out().utf('飞行').utf('%s尚未开放。' % area_name(mid)).short(0))
    return enter_map(sess, mid, *MAPS[mid]['start'])


# ---- fly slots (18/1..18/4) --------------------------------------------------------------------

def slots(sess):
    """Fly slots of the role: list of [map id, x, y] ([-1, 0, 0] = empty); two open at first, at most 5."""
    return W['slots'].setdefault(rid(sess), [[-1, 0, 0], [-1, 0, 0]])


def slot_list(sess):
    """4609 (18/1): short n, n x (int map id, UTF name, short x, short y)."""
    out = Out().short(len(slots(sess)))
    for mid, x, y in slots(sess):
        out.int(mid).utf(area_name(mid) if mid > 0 else '空').short(x).short(y)
    return out


@on(18, 1)
def fly_slots(sess, cmd):
    return slot_list(sess)


@on(18, 2)
def open_slot(sess, cmd):
    """Opens one more slot (up to 5), then the new list."""
    if len(slots(sess)) >= 5:
        return push(1, -5, Out().utf('飞行').utf('飞行位置已全部开启').short(0))
    slots(sess).append([-1, 0, 0])
    return push(18, 1, slot_list(sess))


@on(18, 3)
def save_slot(sess, cmd):
    """byte slot, byte 0 = record the current spot | 1 = delete, then the new list."""
    idx, op = cmd.byte(), cmd.byte()
    if not 0 <= idx < len(slots(sess)):
        return push(1, -5, Out().utf('飞行').utf('没有这个飞行位置').short(0))
    slots(sess)[idx] = list(position(sess)) if op == 0 else [-1, 0, 0]
    return push(18, 1, slot_list(sess))


@on(18, 4)
def fly(sess, cmd):
    """int map id, short x, short y -> the player lands there (3/-1)."""
    mid, x, y = cmd.int(), cmd.short(), cmd.short()
    if mid not in MAPS:
        return push(1, -5, Out().utf('飞行').utf('无法飞往该地点').short(0))
    return enter_map(sess, mid, x, y)


# ---- NPC talk (14/1, 14/2, 14/18) -------------------------------------------------------------

def npc(sess, npc_id):
    return MAPS[position(sess)[0]]['npcs'].get(npc_id) or next(
        (n for m in MAPS.values() for n in m['npcs'].values() if n['id'] == npc_id), None)


def npc_options(sess, n):
    """The options of an NPC as [(option id, name, action, text)]; a bzzw option once done is gone."""
    done = W.setdefault('done', set())
    return [(i + 1, o[0], o[1], o[2].replace('\\n', '\n') if len(o) > 2 else '')
            for i, o in enumerate(n['opts']) if (rid(sess), n['id'], i + 1) not in done]


@on(14, 1)
def npc_menu(sess, cmd):
    """int npc id -> 3585: int npc id, short n, n x (int option id, UTF name, UTF action[, UTF talk text
    for dial])."""
    n = npc(sess, cmd.int())
    if n is None:
        return push(1, -5, Out().utf('提示').utf('这里没有这个人').short(0))
    opts = npc_options(sess, n)
    for hook in state.get('npc_option_hooks', []):   # e.g. tasks.py: (id, name, 'task', extra bytes)
        opts = opts + hook(sess, n['id'])
    out = Out().int(n['id']).short(len(opts))
    for oid, name, action, text in opts:
        out.int(oid).utf(name).utf(action)
        if action == 'dial':
            out.utf(text)
        elif action == 'task':
            out.bytes(text)
    return out


@on(14, 2)
def npc_script(sess, cmd):
    """int npc id, int option id (scrpt option) -> push 14/-6: the option's script, run by ScriptRunner."""
    n, oid = npc(sess, cmd.int()), cmd.int()
    opt = next((o for o in npc_options(sess, n) if o[0] == oid), None) if n else None
    if opt is None:
        return push(1, -5, Out().utf('提示').utf('没有这个选项').short(0))
    W.setdefault('talks', {})[(rid(sess), n['id'])] = W.setdefault('talks', {}).get((rid(sess), n['id']), 0) + 1
    return push(14, -6, Out().utf(opt[3].replace('{n}', str(W['talks'][(rid(sess), n['id'])]))))


@on(14, 18)
def npc_bar_done(sess, cmd):
    """int npc id, after the 10 s bar of a bzzw option -> the option is done (3580 removes it) + a notice."""
    n = npc(sess, cmd.int())
    opt = next((o for o in npc_options(sess, n) if o[2] == 'bzzw'), None) if n else None
    if opt is None:
        return push(1, -5, Out().utf('提示').utf('已经完成了').short(0))
    W['done'].add((rid(sess), n['id'], opt[0]))
    return [push(14, -4, Out().int(n['id']).int(opt[0])), push(1, -5, Out().utf(opt[1]).utf(opt[3]).short(0))]


# ---- gathering (6/13) ---------------------------------------------------------------------------

@on(6, 13)
def gather(sess, cmd):
    """int point id, int times -> 1549: int live skill idx, byte 1 + (UTF title, int adept, int admax) of
    the role's life skill the point names, byte 1 = can go on, byte n, n x (UTF item, byte count); the
    output goes into the bag (7/-2). Without that life skill: a kind -100 refusal. A point gathered 3
    times is used up and leaves the map (3/-8)."""
    import character
    import items
    pid, times = cmd.int(), cmd.int()
    g = MAPS[position(sess)[0]]['gather'].get(pid)
    k = (rid(sess), pid)
    if g is None or W['gathered'].get(k, 0) >= 3:
        return [Out().int(0).byte(0).byte(0).byte(0), push(3, -8, Out().int(pid))]
    lives = character.char(sess)['lives']
    idx = next((i for i, l in enumerate(lives) if l['name'] == g['skil']), None)
    if idx is None:
        return items.fail('需要生活技能“%s”才能采集%s。' % (g['skil'], g['name']))
    got = items.add(sess, 0, 'prop', next(i for i, (c, v) in items.CATALOG.items() if v['name'] == g['oput']), 1)
    if got is None:
        return items.fail('背包已满。')
    live = lives[idx]
    live['adept'] = min(live['admax'], live['adept'] + 1)
    W['gathered'][k] = W['gathered'].get(k, 0) + max(1, times)
    left = W['gathered'][k] < 3
    out = [Out().int(live['id']).byte(1).utf(live['lname']).int(live['adept']).int(live['admax'])
              .byte(1 if left else 0).byte(1).utf(g['oput']).byte(1), got]
    return out if left else out + [push(3, -8, Out().int(pid))]
