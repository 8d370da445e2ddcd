"""Task stand-in: tasks offered by NPCs, the task log, its actions and the tutorial tasks.

NPC talk (14/1, world.py) lists the tasks of an NPC through state['npc_option_hooks'] as options
"task" with a tag (get = offered, nfin = taken, not done, fin = ready to hand in), the task record
and the NPC's talk. Requests:
  8/1 rev 2 (int npc, int option, int task, byte 0 accept | 1 finish) -> 2049: the task record
  8/4 (int task, int reward awid or -1, byte n, n x (short bag index, UTF cate, int level)) -> 2052;
      the hand-in: items are taken from the bag (items.py), pets (cate pet, level = pet id) from
      the pet list (character.py), rewards given (2/-2 exp and levels as a
      battle win gives them, coins, items),
      push 8/-1 (2047) "over" takes the task out of the log
  8/3 (int task) abandon -> 2051; 8/7 (int task) auto-find -> push 3/-18 (750) route + 2055;
  8/6 (int task) fly to the task's fly point (world.enter_map); 8/5 (int map) -> 2053 tasks to take there
Progress: kills (battle.py calls tasks.on_kill) push 8/-2 (2046) counts and 8/-1 (2047) "fin".
Task 11022 is the tutorial "put on equipment" (MenuController.startGuide starts its hint chain when
2049 brings it unfinished); it is done once anything is worn (items.py's equipment; its 4/1 and
4/10 replies carry the progress pushes). Tasks 11025 (a pet out fighting, 13/4) and 11188 (a pet
learns a skill, 6/10) start the pet hint chains the same way; character.py's replies carry their progress.
State: state['tasks'][role id] = {task id: {'state': 'get'|'fin', 'fnum': [counts]}} and 'over' set.
The role record's "tasks" field (role_fields) carries the log at entry.
"""

import copy

from core import Out, handlers, log, on, push, rid, state

T = state.setdefault('tasks', {})

CATALOG = {
    7001: {'npc': 101, 'map': 1, 'name': '野兔之患', 'talk': '村外的野兔啃光了菜地，去打一只回来吧。',
           'desc': '村长请你赶走村外的野兔。<br/>', 'exp': 60, 'money': 100,
           'dsts': [{'id': 9001, 'type': 'mnst', 'name': '野兔', 'num': 1}],
           'awds': [{'id': 1001, 'type': 'prop', 'name': '金创药', 'num': 2, 'icon': 'it_1001', 'awsty': 'award', 'awid': 1},
                    {'id': 1004, 'type': 'prop', 'name': '回城符', 'num': 1, 'icon': 'it_1004', 'awsty': 'sel', 'awid': 2},
                    {'id': 2002, 'type': 'equp', 'name': '布衣', 'num': 1, 'icon': 'eq_2002', 'awsty': 'sel', 'awid': 3}],
           'flys': [{'id': 1, 'name': '野兔', 'mapx': 7, 'mapy': 7, 'mapn': '新手村'}]},
    7002: {'npc': 102, 'map': 1, 'name': '药师的剑', 'talk': '我缺一把防身的剑，你能给我一把吗？',
           'desc': '交给药师一件装备。<br/>', 'exp': 80, 'money': 50,
           'dsts': [{'id': 0, 'type': 'equp', 'name': '任意装备', 'num': 1}],
           'awds': [{'id': 1001, 'type': 'prop', 'name': '金创药', 'num': 3, 'icon': 'it_1001', 'awsty': 'award', 'awid': 1}],
           'flys': []},
    7004: {'npc': 102, 'map': 1, 'name': '药师的帮手', 'talk': '我想要一只宠物帮我看药园。',
           'desc': '交给药师一只宠物。<br/>', 'exp': 100, 'money': 80,
           'dsts': [{'id': 0, 'type': 'pet', 'name': '任意宠物', 'num': 1}],
           'awds': [{'id': 1002, 'type': 'prop', 'name': '宠物口粮', 'num': 5, 'icon': 'it_1002', 'awsty': 'award', 'awid': 1}],
           'flys': []},
    7003: {'npc': 101, 'map': 1, 'name': '青木林的狼', 'talk': '青木林里有青狼出没，去教训它。',
           'desc': '到青木林打败青狼。<br/>', 'exp': 150, 'money': 200,
           'dsts': [{'id': 9011, 'type': 'mnst', 'name': '青狼', 'num': 1}],
           'awds': [], 'flys': [{'id': 2, 'name': '青狼', 'mapx': 6, 'mapy': 9, 'mapn': '青木林'}]},
    11022: {'npc': 101, 'map': 1, 'name': '新手引导:装备', 'talk': '先穿上一件装备吧，菜单里的“个人-装备”。',
            'desc': '穿上任意一件装备。<br/>', 'exp': 30, 'money': 0,
            'dsts': [{'id': 0, 'type': 'wear', 'name': '穿上装备', 'num': 1}], 'awds': [], 'flys': []},
    11025: {'npc': 101, 'map': 1, 'name': '新手引导:宠物出战', 'talk': '让你的宠物出战吧，菜单里的“宠物”。',
            'desc': '让一只宠物出战。<br/>', 'exp': 30, 'money': 0,
            'dsts': [{'id': 0, 'type': 'pfig', 'name': '宠物出战', 'num': 1}], 'awds': [], 'flys': []},
    11188: {'npc': 101, 'map': 1, 'name': '新手引导:宠物学习', 'talk': '用技能书教你的宠物一个技能吧。',
            'desc': '让宠物学会一个技能。<br/>', 'exp': 30, 'money': 0,
            'dsts': [{'id': 0, 'type': 'pstu', 'name': '宠物学习技能', 'num': 1}], 'awds': [], 'flys': [],
            'give': 11081},   # the book the hint chain points at (psho row "pic11081"), handed out on accepting
}


def mine(sess):
    return T.setdefault(rid(sess), {'taken': {}, 'over': set()})


def _module(name):
    try:
        return __import__(name)
    except Exception:
        return None


def record(tid, st):
    """The "task" record of task tid for the state st ({'state', 'fnum'} or a bare state)."""
    c = CATALOG[tid]
    fnum = [0] * len(c['dsts']) if isinstance(st, str) else st['fnum']

    def grup(type_, rows):
        out = Out().short(len(rows))
        for r in rows:
            out.record(type_, r)
        return out
    return Out().record('task', dict(c, id=tid, state=st if isinstance(st, str) else st['state'],
                                     dsts=grup('dst', [dict(d, fnum=fnum[k]) for k, d in enumerate(c['dsts'])]),
                                     awds=grup('awd', c['awds']), flys=grup('fyfg', c['flys'])))


def done(tid, st):
    c = CATALOG[tid]
    return all(st['fnum'][k] >= d['num'] for k, d in enumerate(c['dsts']) if d['type'] in ('mnst', 'wear', 'pfig', 'pstu'))


def role_fields(sess):
    """{'tasks': Out} for the role record of 2/4 (the task log)."""
    check_worn(sess)
    taken = mine(sess)['taken']
    out = Out().short(len(taken))
    for tid, st in sorted(taken.items()):
        out.out(record(tid, st))
    return {'tasks': out}


def check_worn(sess):
    """Tutorial progress: anything worn (items.py equipment) counts for the "wear" targets."""
    items = _module('items')
    worn = 0
    try:
        worn = 1 if items and items.bag(sess)['equip'] else 0
    except Exception:
        pass
    return progress(sess, 'wear', 0, worn, absolute=True)


def progress(sess, kind, target, n, absolute=False):
    """Count n (or set it) for targets of this kind/id; pushes 8/-2 and 8/-1 "fin" when complete."""
    pushes = []
    for tid, st in sorted(mine(sess)['taken'].items()):
        if st['state'] != 'get':
            continue
        for k, d in enumerate(CATALOG[tid]['dsts']):
            if d['type'] == kind and d['id'] in (0, target):
                new = min(d['num'], n if absolute else st['fnum'][k] + n)
                if new != st['fnum'][k]:
                    st['fnum'][k] = new
                    pushes.append(push(8, -2, Out().int(tid).utf(kind).int(d['id']).int(new)))
        if done(tid, st):
            st['state'] = 'fin'
            pushes.append(push(8, -1, Out().int(tid).utf('fin')))
            pushes.extend(option_pushes(sess, tid))
    return pushes


def on_kill(sess, monster_id):
    return progress(sess, 'mnst', monster_id, 1)


def _count_wear_after(key):
    """Wraps items.py's equip handler: the "wear" targets count as soon as something is worn."""
    fn = handlers.get(key)

    def equip_then_count(sess, cmd):
        res = fn(sess, cmd)
        res = list(res) if isinstance(res, (list, tuple)) else ([] if res is None else [res])
        return res + check_worn(sess)
    if fn is not None:
        handlers[key] = equip_then_count


if _module('items') is not None:
    _count_wear_after((4, 1))
    _count_wear_after((4, 10))


def _pet_counts(sess):
    """{'pfig': 1 if a pet is out fighting, 'pstu': pet skill slots learned} (character.py's pets)."""
    pets = _module('character').char(sess)['pets']
    return {'pfig': 1 if any(p.get('state') == 'fight' for p in pets) else 0,
            'pstu': sum(1 for p in pets for i in range(4) if p.get('s%d' % i) == 1)}


def _count_pet_after(key, kind):
    """Wraps character.py's pet handler: a pet out fighting (13/4) or a pet skill learned (6/10)
    counts for the kind's targets."""
    fn = handlers.get(key)

    def pet_then_count(sess, cmd):
        before = _pet_counts(sess)[kind]
        res = fn(sess, cmd)
        res = list(res) if isinstance(res, (list, tuple)) else ([] if res is None else [res])
        after = _pet_counts(sess)[kind]
        if kind == 'pfig':   # like "wear": counts while a pet is out
            return res + progress(sess, kind, 0, after, absolute=True)
        return res + (progress(sess, kind, 0, after - before) if after > before else [])
    if fn is not None:
        handlers[key] = pet_then_count


if _module('character') is not None:
    _c = _module('character')
    _c.BAG_SKILLS[11081] = dict(_c.BAG_SKILLS[3201], id=11081, type='ycgj', name='火球技能书', desc='宠物可学会火球')
    _c.items.CATALOG[11081] = ('skil', _c.BAG_SKILLS[11081])
    _count_pet_after((13, 4), 'pfig')
    _count_pet_after((6, 10), 'pstu')


# ---- NPC options -------------------------------------------------------------------------------

def npc_tasks(sess, npc_id):
    """[(option id, name, 'task', extra bytes)] for world.py's 14/1 reply."""
    pending = check_worn(sess)
    if pending:
        sess.send(*pending)
    me = mine(sess)
    opts = []
    for tid, c in sorted(CATALOG.items()):
        if c['npc'] != npc_id or tid in me['over']:
            continue
        st = me['taken'].get(tid)
        if st is None:
            tag, rec = 'get', record(tid, 'none')
        else:
            tag = 'fin' if st['state'] == 'fin' else 'nfin'
            rec = record(tid, dict(st, state=tag))   # the NPC page reads its record's state as the tag
        extra = Out().utf(tag).out(rec).utf(c['talk'])
        opts.append((1000 + tid, c['name'], 'task', bytes(extra.buf)))
    return opts


state.setdefault('npc_option_hooks', []).append(npc_tasks)


def option_pushes(sess, tid):
    """The NPC's menu keeps its options: 14/-4 drops task tid's option, 14/-2 (3582) puts it back
    with the new tag (none once handed in); only while the role is on the NPC's map."""
    c = CATALOG[tid]
    world = _module('world')
    if world is not None and world.position(sess)[0] != c['map']:
        return []
    pushes = [push(14, -4, Out().int(c['npc']).int(1000 + tid))]
    for oid, name, action, extra in npc_tasks(sess, c['npc']):
        if oid == 1000 + tid:
            pushes.append(push(14, -2, Out().int(c['npc']).int(oid).utf(name).utf(action).bytes(extra)))
    return pushes


def task_of(cmd_tid, sess):
    return CATALOG.get(cmd_tid), mine(sess)['taken'].get(cmd_tid)


def dialog(title, text):
    return push(1, -5, Out().utf(title).utf(text).short(0))


@on(8, 1)
def accept_or_finish(sess, cmd):
    npc_id, oid, tid, flag = cmd.int(), cmd.int(), cmd.int(), cmd.byte()
    c, st = task_of(tid, sess)
    if c is None or c['npc'] != npc_id or tid in mine(sess)['over']:
        return dialog('提示', '没有这个任务。')
    if flag == 0:
        if st is not None:
            return dialog('提示', '你已经接了这个任务。')
        st = {'state': 'get', 'fnum': [0] * len(c['dsts'])}
        mine(sess)['taken'][tid] = st
        progress_pushes = check_worn(sess) if any(d['type'] == 'wear' for d in c['dsts']) else []
        if all(d['type'] in ('equp', 'pet') for d in c['dsts']):
            st['state'] = 'fin'    # a hand-in task is ready at once: the hand-in is its target
        items = _module('items')
        if c.get('give') and items is not None:
            progress_pushes += [g for g in [items.add(sess, 0, items.CATALOG[c['give']][0], c['give'], 1)] if g]
        log('tasks: role %d took %d' % (rid(sess), tid))
        # the reply goes first so the task is in the log before its progress pushes
        return [Out().out(record(tid, st))] + progress_pushes + option_pushes(sess, tid)
    if st is None or st['state'] != 'fin':
        return dialog('提示', '任务还没有完成。')
    return finish(sess, tid, -1, [])


@on(8, 4)
def hand_in(sess, cmd):
    tid, awid, n = cmd.int(), cmd.int(), cmd.byte()
    slots = [(cmd.short(), cmd.utf(), cmd.int()) for _ in range(n)]
    c, st = task_of(tid, sess)
    if c is None or st is None or st['state'] != 'fin':
        return dialog('提示', '任务还没有完成。')
    if any(a['awsty'] == 'sel' for a in c['awds']) and not any(
            a['awsty'] == 'sel' and a['awid'] == awid for a in c['awds']):
        return dialog('提示', '请选择一种奖励。')
    return [Out()] + finish(sess, tid, awid, slots)


def finish(sess, tid, awid, slots):
    c = CATALOG[tid]
    items = _module('items')
    pushes = []
    need = [d for d in c['dsts'] if d['type'] in ('equp', 'pet')]
    if len(slots) < len(need):
        return [dialog('提示', '请放入任务物品。')]
    for index, cate, level in slots:
        page, idx = 0, index
        took = None
        if cate == 'pet':   # a pet slot carries the pet's id; the pet leaves the list (3335)
            pets = _module('character').char(sess)['pets']
            p = next((p for p in pets if p['id'] == level), None)
            if p is not None:
                pets.remove(p)
                took = push(13, 7, Out().int(p['id']))
        elif items is not None:
            s = items.bag(sess)['pages'][page]['slots'].get(idx)
            if s is not None and s[0] == cate:
                took = items.take(sess, page, idx, cate, s[1], 1)
        if took is None:
            return [dialog('提示', '交付的物品不在包裹里。')]
        pushes.append(took)
    me = mine(sess)
    del me['taken'][tid]
    me['over'].add(tid)
    r = sess.role if isinstance(sess.role, dict) else {}
    battle = _module('battle')
    pairs, up = battle.gain_exp(r, c['exp'])
    pushes.append(battle.fields_push(pairs))
    got = ['经验%d' % c['exp']]
    if c['money'] and items is not None:
        items.pay(sess, 'coper', -c['money'])
        pushes.extend(items.coins_push(sess))
        got.append('铜币%d' % c['money'])
    for a in c['awds']:
        if a['awsty'] == 'award' or a['awid'] == awid:
            if items is not None and a['id'] in items.CATALOG:
                p = items.add(sess, 0, a['type'], a['id'], a['num'])
                if p is not None:
                    pushes.append(p)
            got.append('%s x%d' % (a['name'], a['num']))
    pushes.append(push(8, -1, Out().int(tid).utf('over')))
    pushes.extend(option_pushes(sess, tid))
    pushes.append(dialog('任务完成', '完成了“%s”，获得：%s。' % (c['name'], '，'.join(got)) + up))
    log('tasks: role %d finished %d' % (rid(sess), tid))
    return [p for p in pushes if p is not None]


@on(8, 3)
def abandon(sess, cmd):
    tid = cmd.int()
    if mine(sess)['taken'].pop(tid, None) is None:
        return dialog('提示', '没有这个任务。')
    return [Out().int(tid).utf('')] + option_pushes(sess, tid)


def target_point(tid):
    """(map id, tile x, tile y) where the task goes on: its fly point, else the tile beside its NPC."""
    c = CATALOG[tid]
    world = _module('world')
    if c['flys']:
        f = c['flys'][0]
        return f['id'], f['mapx'], f['mapy']
    n = next((m['npcs'][c['npc']] for m in world.MAPS.values() if c['npc'] in m['npcs']), None) if world else None
    return c['map'], (n or {}).get('mapx', 5) + 1, (n or {}).get('mapy', 5)


@on(8, 7)
def auto_find(sess, cmd):
    tid = cmd.int()
    if tid not in mine(sess)['taken']:
        return dialog('提示', '没有这个任务。')
    world = _module('world')
    map_id, x, y = target_point(tid)
    here = world.position(sess)[0] if world else map_id
    out = Out().int(tid)
    if here == map_id:
        out.byte(0)
    else:
        # the route: the maps after this one, up to the task's map
        route = [map_id] if here < map_id else [map_id]
        out.byte(len(route))
        for m in route:
            out.int(m).utf(world.MAPS[m]['name'] if world else '')
    out.byte(x).byte(y)
    return [push(3, -18, out), Out()]


@on(8, 6)
def fly(sess, cmd):
    tid = cmd.int()
    world = _module('world')
    if tid not in mine(sess)['taken'] or world is None:
        return dialog('提示', '没有这个任务。')
    map_id, x, y = target_point(tid)
    return world.enter_map(sess, map_id, x, y)


@on(8, 5)
def map_tasks(sess, cmd):
    map_id = cmd.int()
    world = _module('world')
    me = mine(sess)
    rows = [(tid, c) for tid, c in sorted(CATALOG.items())
            if c['map'] == map_id and tid not in me['taken'] and tid not in me['over']]
    out = Out().byte(len(rows))
    for tid, c in rows:
        n = world.npc(sess, c['npc']) if world else None
        out.utf('%s(%s)' % (c['name'], (n or {}).get('name', ''))).int(map_id)
        out.short((n or {}).get('mapx', 5) + 1).short((n or {}).get('mapy', 5))   # beside the NPC
    return out
