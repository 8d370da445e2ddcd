"""Battle stand-in: map monsters, the local encounter, duel / PK fights and watching.

Monsters: every map entry pushes 3/-6 (762) with the living monsters of the map (mmnt records) and
their templates (mnst), through state['enter_map_hooks'] of world.py.
Local encounter: bumping a monster sends 9/1 (int monster id); the reply (2305) is "byte type 0,
byte 0" and the client fights a copy of the monster itself (BattleRound). Its end comes back as 9/10
(byte: the side that fell from BattleRound's view, 0 the monsters = won, 1 fled, 2 the player's
party = lost): a win gives experience (2/-2 = 510 exp/grade/mxexp) and puts the monster to sleep
(3/-2 = 766) until it respawns; a loss leaves the role with a tenth of its hp. Then 9/20 (2324)
returns the client to the map and a dialog (1/-5) tells the result.
Duel (9/3) and PK (9/4) (int target role id) start a server battle (9/-1 = 2303, srle units) for both
roles; each turn command (9/5 attack, 9/6 skill, 9/7 prop, 9/8 escape, 9/9 wait) is collected and,
once every fighter has one, the round is computed here and 9/-4 (2300) sent to fighters and watchers.
A PK raises the attacker's red name (rednm, which refuses escapes later).
Watching: 9/19 (int role id) -> 2323 with the units of that role's fight (a local fight: the role, its
pet out fighting as the srle record's epet, and the monster); 9/20 -> 2324 leaves.
State: state['battle'] = {'fights': {role id: fight}, 'asleep': {(role id, monster id): time},
'exp': ...}. What the user wins changes the role dict (exp, grade) and what the map shows later.
"""

import random
import time

from core import Out, log, on, on_disconnect, push, rid, sessions, state

B = state.setdefault('battle', {'fights': {}, 'asleep': {}, 'next': 1})

# map id -> monsters standing on it (tile x, y near the map's start point)
MONSTERS = {
    1: [{'id': 9001, 'name': '野兔', 'amt': 'mt_mon.anmt', 'mapx': 7, 'mapy': 6, 'grade': 1, 'cgrad': 1,
         'hp': 40, 'maxhp': 40, 'mp': 0, 'maxmp': 0, 'agil': 5, 'luck': 5, 'miatt': 6, 'maatt': 9,
         'def': 2, 'strth': 2, 'dodge': 0, 'rblow': 0},
        {'id': 9002, 'name': '山猪', 'amt': 'mt_mon.anmt', 'mapx': 10, 'mapy': 7, 'grade': 4, 'cgrad': 3,
         'hp': 160, 'maxhp': 160, 'mp': 0, 'maxmp': 0, 'agil': 12, 'luck': 5, 'miatt': 30,
         'maatt': 45, 'def': 10, 'strth': 8, 'dodge': 0, 'rblow': 0}],
    2: [{'id': 9011, 'name': '青狼', 'amt': 'mt_mon.anmt', 'mapx': 6, 'mapy': 8, 'grade': 6, 'cgrad': 5,
         'hp': 220, 'maxhp': 220, 'mp': 0, 'maxmp': 0, 'agil': 15, 'luck': 8, 'miatt': 25,
         'maatt': 35, 'def': 14, 'strth': 10, 'dodge': 100, 'rblow': 200}],
}
RESPAWN_MS = 60000


def _world():
    try:
        import world
        return world
    except Exception:   # world.py not there: every role stands on map 1
        return None


def map_of(sess):
    w = _world()
    return w.position(sess)[0] if w else 1


def monster_record(m):
    d = dict(m, damt='', mmnt='true', attp='', mvbd=0, rftm=RESPAWN_MS)
    return d


def living(sess, map_id):
    now = time.time()
    return [m for m in MONSTERS.get(map_id, [])
            if B['asleep'].get((rid(sess), m['id']), 0) <= now]


def monsters_push(sess, map_id):
    ms = living(sess, map_id)
    out = Out().short(len(ms))
    for m in ms:
        out.record('mmnt', monster_record(m))
    out.short(len(ms))
    for m in ms:
        out.record('mnst', monster_record(m))
    return [push(3, -6, out)]


state.setdefault('enter_map_hooks', []).append(monsters_push)


def find_monster(mid):
    return next((m for ms in MONSTERS.values() for m in ms if m['id'] == mid), None)


def stats(sess):
    """The role's battle values: character.py keeps them (state['char']); else the role dict."""
    try:
        import character
        return character.char(sess)['stats']
    except Exception:
        return sess.role if isinstance(sess.role, dict) else {}


def fields_push(pairs):
    """2/-2 (510): int n, n x (UTF field, value typed by role.cxml: here short grade, ints)."""
    out = Out().int(len(pairs))
    for name, value in pairs:
        out.utf(name)
        if name == 'grade':
            out.short(value)
        else:
            out.int(value)
    return push(2, -2, out)


def dialog(title, text):
    return push(1, -5, Out().utf(title).utf(text).short(0))


def session_of(role_id):
    return next((s for s in list(sessions.values())
                 if s.kind == 'game' and s.role and rid(s) == role_id), None)


def end_for_watchers(fight):
    for w in fight.get('watchers', []):
        if w.role:
            w.send(push(9, 20))


# ---- local encounter ---------------------------------------------------------------------------

@on(9, 1)
def encounter(sess, cmd):
    mid = cmd.int()
    m = find_monster(mid)
    if m is None or m not in living(sess, map_of(sess)):
        return dialog('提示', '怪物已经离开了。')
    if rid(sess) in B['fights']:
        return dialog('提示', '你正在战斗中。')
    B['fights'][rid(sess)] = {'kind': 'local', 'id': B['next'], 'monster': m, 'sess': [sess],
                              'watchers': []}
    B['next'] += 1
    log('battle: role %d meets monster %d' % (rid(sess), mid))
    return Out().byte(0).byte(0)


def gain_exp(r, gain):
    """Adds gain to the role dict's exp, a level for each mxexp passed: (2/-2 pairs, level-up text)."""
    r['exp'] = r.get('exp', 0) + gain
    pairs, text = [('exp', r['exp'])], ''
    while r['exp'] >= r.get('mxexp', 100):
        r['exp'] -= r.get('mxexp', 100)
        r['grade'] = r.get('grade', 1) + 1
        r['mxexp'] = r.get('mxexp', 100) + 100
        pairs = [('grade', r['grade']), ('mxexp', r['mxexp']), ('exp', r['exp'])]
        text += '\n升到了%d级！' % r['grade']
    return pairs, text


@on(9, 10)
def settle(sess, cmd):
    fallen = cmd.byte()
    fight = B['fights'].pop(rid(sess), None)
    if fight is None or fight['kind'] != 'local':
        return push(9, 20)
    m = fight['monster']
    items = []
    r = sess.role if isinstance(sess.role, dict) else {}
    st = stats(sess)
    if fallen == 0:
        gain = 10 + m['grade'] * 15
        pairs, up = gain_exp(r, gain)
        text = '你%s了%s，获得经验%d。' % ('捉住' if fight.get('caught') else '打败', m['name'], gain) + up
        B['asleep'][(rid(sess), m['id'])] = time.time() + RESPAWN_MS / 1000.0
        items += [fields_push(pairs), push(3, -2, Out().int(m['id']))]
        try:
            import tasks
            items += tasks.on_kill(sess, m['id'])
        except ImportError:
            pass
        title = '战斗胜利'
    elif fallen == 1:
        title, text = '逃跑成功', '你从%s身边逃走了。' % m['name']
    else:
        st['hp'] = max(1, st.get('maxhp', 10) // 10)
        items.append(fields_push([('hp', st['hp'])]))
        title, text = '战斗失败', '你被%s打败了，生命只剩%d。' % (m['name'], st['hp'])
    log('battle: role %d vs %d ended, fallen side %d' % (rid(sess), m['id'], fallen))
    end_for_watchers(fight)
    import social   # the fight's party took the team's place on the phone: the team push gives it back
    return items + [push(9, 20), social.team_push(sess), dialog(title, text)]


# ---- duel / PK (server battles) ----------------------------------------------------------------

def unit_values(s):
    st = stats(s)
    r = s.role if isinstance(s.role, dict) else {}
    d = dict(r)
    for k in ('hp', 'maxhp', 'mp', 'maxmp', 'miatt', 'maatt', 'def', 'agil'):
        d[k] = st.get(k, r.get(k, 0))
    return d


def units_out(fight):
    """16 unit entries: kind (1 role, 0 monster, -1 none), int side, byte slot, record."""
    out = Out()
    n = 0
    for u in fight['units']:
        if u.get('monster'):
            out.byte(0).int(0).byte(0).record('mnst', monster_record(u))
        else:
            out.byte(1).int(u['id']).byte(0).record('srle', u)
        n += 1
    for _ in range(16 - n):
        out.byte(-1)
    return out


@on(9, 3)
def duel(sess, cmd):
    return start_fight(sess, cmd.int(), 'duel')


@on(9, 4)
def pk(sess, cmd):
    return start_fight(sess, cmd.int(), 'pk')


def start_fight(sess, target_id, kind):
    other = session_of(target_id)
    if other is None or other is sess:
        return dialog('提示', '对方不在线。')
    if rid(sess) in B['fights'] or target_id in B['fights']:
        return dialog('提示', '对方正在战斗中。')
    fight = {'kind': kind, 'id': B['next'], 'sess': [sess, other], 'watchers': [], 'cmds': {},
             'units': [unit_values(sess), unit_values(other)]}
    B['next'] += 1
    for s in fight['sess']:
        B['fights'][rid(s)] = fight
    start = push(9, -1, units_out(fight))
    other.send(start)
    log('battle: %s %d vs %d' % (kind, rid(sess), target_id))
    return [start]


def turn(sess, cmd, action):
    fight = B['fights'].get(rid(sess))
    if fight is None or fight['kind'] == 'local':
        return None
    fight['cmds'][rid(sess)] = action
    if len(fight['cmds']) < len(fight['sess']):
        return None
    return run_round(fight, sess)


def run_round(fight, caller):
    """Computes the round once every fighter has chosen; caller gets the replies, the others pushes."""
    units = {u['id']: u for u in fight['units']}
    order = sorted(fight['units'], key=lambda u: -u.get('agil', 0))
    acted, fled = [], None
    for u in order:
        if u['hp'] <= 0:
            continue
        act = fight['cmds'].get(u['id'], ('wait',))
        foe = next(v for v in fight['units'] if v is not u)
        acted.append(u)
        if act[0] == 'escape':
            if random.random() < 0.5:
                fled = u
                break
        elif act[0] in ('attack', 'skill'):
            dmg = random.randint(u.get('miatt', 1), max(u.get('miatt', 1), u.get('maatt', 1)))
            if act[0] == 'skill' and u.get('mp', 0) >= 5:
                u['mp'] -= 5
                dmg = dmg * 3 // 2
            if fight['cmds'].get(foe['id'], ('',))[0] == 'wait':
                dmg //= 2
            foe['hp'] = max(0, foe['hp'] - max(1, dmg - foe.get('def', 0) // 2))
        elif act[0] == 'prop':
            u['hp'] = min(u['maxhp'], u['hp'] + act[1])
    fight['cmds'] = {}
    out = Out().byte(len(acted))
    for u in acted:
        out.int(u['id']).byte(0).byte(0)
    out.byte(len(units))
    for u in fight['units']:
        out.int(u['id']).byte(0).int(u['hp']).int(u['maxhp']).int(u['mp']).int(u['maxmp'])
        out.byte(1).byte(0).byte(0)
    state_push = push(9, -4, out)
    for s in fight['sess'] + fight['watchers']:
        if s is not caller:
            s.send(state_push)
    items = [state_push]
    loser = next((u for u in fight['units'] if u['hp'] <= 0), None)
    if loser or fled:
        items += finish(fight, loser, fled, caller)
    return items


def finish(fight, loser, fled, caller):
    for s in fight['sess']:
        B['fights'].pop(rid(s), None)
    first = fight['sess'][0]
    pushes_for = {}
    for s in fight['sess']:
        me = next(u for u in fight['units'] if u['id'] == rid(s))
        stats(s)['hp'] = max(1, me['hp'])
        if fled is not None:
            text = '%s逃跑了。' % fled['name']
        elif loser['id'] == rid(s):
            text = '你输掉了这场%s。' % ('切磋' if fight['kind'] == 'duel' else 'PK')
        else:
            text = '你赢得了这场%s。' % ('切磋' if fight['kind'] == 'duel' else 'PK')
        items = [fields_push([('hp', stats(s)['hp'])])]
        if fight['kind'] == 'pk' and s is first:
            s.role['rednm'] = s.role.get('rednm', 0) + 1
            items.append(fields_push([('rednm', s.role['rednm'])]))
        pushes_for[s] = items + [push(9, 20), dialog('战斗结束', text)]
    end_for_watchers(fight)
    for s in fight['sess']:
        if s is not caller:
            s.send(*pushes_for[s])
    return pushes_for[caller]


@on(9, 5)
def attack(sess, cmd):
    cmd.byte()
    return turn(sess, cmd, ('attack', cmd.byte()))


@on(9, 6)
def skill(sess, cmd):
    cmd.byte()
    return turn(sess, cmd, ('skill', cmd.int()))


@on(9, 7)
def prop(sess, cmd):
    """The item in bag slot idx is used up (in a local fight too, whose round the phone computes);
    in a server fight it heals its user by the parma of its hp effects (efcts), as BattleRound does."""
    import items
    cmd.byte(), cmd.int()
    idx = cmd.short()
    s = items.bag(sess)['pages'][0]['slots'].get(idx)
    removed = items.take(sess, 0, idx, 'prop', s[1], 1) if s else None
    heal = sum(e['parma'] for e in items.item_record(sess, s[1])[1].get('efcts', []) if e['attty'] == 'hp') if removed else 0
    return ([removed] if removed else []) + (turn(sess, cmd, ('prop', heal)) or [])


@on(9, 8)
def escape(sess, cmd):
    return turn(sess, cmd, ('escape',))


@on(9, 9)
def wait(sess, cmd):
    return turn(sess, cmd, ('wait',))


@on(9, 12)
def capture(sess, cmd):
    """In a local fight the phone sends it only for a capture that took the monster: the monster
    joins the role's pets (13/-3) and a 捕宠网 is used up; the 9/10 that follows ends the fight."""
    fight = B['fights'].get(rid(sess))
    if fight is None or fight['kind'] != 'local':
        return turn(sess, cmd, ('wait',))
    import character
    import items
    m = fight['caught'] = fight['monster']
    pet = dict(m, id=character.new_pet_id(), sgra=1, state='rest', mxexp=100, loyal=60, happy=60)
    character.char(sess)['pets'].append(pet)
    return items.consume(sess, 'prop', 1005, 1) + [push(13, -3, Out().record('pet', pet))]


def gone(sess):
    """A fighter who disconnects leaves the fight; the other side of a server fight wins it."""
    fight = B['fights'].pop(rid(sess), None) if sess.role else None
    if fight is not None and fight['kind'] != 'local':
        for s in fight['sess']:
            if s is not sess and B['fights'].pop(rid(s), None) is not None:
                s.send(push(9, 20), dialog('战斗结束', '对方离开了战斗。'))
    if fight is not None:
        end_for_watchers(fight)
    watching = sess.data.get('watching')
    if watching is not None and sess in watching['watchers']:
        watching['watchers'].remove(sess)


on_disconnect.append(gone)


# ---- watching ----------------------------------------------------------------------------------

@on(9, 19)
def watch(sess, cmd):
    target = cmd.int()
    fight = B['fights'].get(target)
    if fight is None:
        return dialog('提示', '对方不在战斗中。')
    if fight['kind'] == 'local':
        who = fight['sess'][0]
        import character
        pet = next((p for p in character.char(who)['pets'] if p['state'] == 'fight'), None)
        view = {'units': [dict(unit_values(who), epetn=1 if pet else 0, epet=pet),
                          dict(fight['monster'], monster=True)]}
    else:
        view = fight
    fight['watchers'].append(sess)
    sess.data['watching'] = fight
    return Out().int(target).short(fight['id']).out(units_out(view))


@on(9, 20)
def leave_watch(sess, cmd):
    fight = sess.data.pop('watching', None)
    if fight is not None and sess in fight['watchers']:
        fight['watchers'].remove(sess)
    return Out()
