"""Items stand-in: bag pages, equipment actions, depot, quick use, NPC shop, cash mall, repair and
stone fusion. Everything is kept per role in state['items'][key] and
changed by what the player does; replies and pushes follow the reads in ItemController,
MenuController (3588-3599), GameMenuHandler (1281) and MenuHandler (516 packs).

The role entry's 516 reply (account.py) calls write_packs(out, sess) after the "role" record; money(sess) gives the coins.
"""

from core import on, Out, push, rid, state, lock

# item catalog: id -> (tag, record values). Each piece of equipment held is a copy with its own id
# (srcid = catalog id) and its own bind, wear and stones.
CATALOG = {
    1001: ('prop', dict(id=1001, name='金创药', icon='it_1001', type='hp', sys='', color='white', grade=1,
                        desc='恢复50点生命', cndrp=1, cnuse=1, cnusp=0, cntra=1, mnum=99, picty='coper', price=5, cnubt=1, numax=99,
                        efcts=[dict(attty='hp', rate=100, parma=50)])),
    1002: ('prop', dict(id=1002, name='宠物口粮', icon='it_1002', type='food', sys='', color='white', grade=1,
                        desc='宠物恢复体力', cndrp=1, cnuse=1, cnusp=1, cntra=1, mnum=99, picty='coper', price=3, numax=99)),
    1003: ('prop', dict(id=1003, name='任务信物', icon='it_1003', type='task', sys='', color='white', grade=1,
                        desc='不可丢弃、不可出售', cndrp=0, cnuse=0, cnusp=0, cntra=0, mnum=1, picty='coper', price=0, numax=1)),
    1004: ('prop', dict(id=1004, name='回城符', icon='it_1004', type='fly', sys='', color='white', grade=1,
                        desc='回到城镇', cndrp=1, cnuse=1, cnusp=0, cntra=1, mnum=20, picty='coper', price=20, numax=20)),
    1005: ('prop', dict(id=1005, name='捕宠网', icon='it_1005', type='cpet', sys='', color='white', grade=1,
                        desc='战斗中捕捉野生宠物', cndrp=1, cnuse=0, cnusp=0, cntra=1, mnum=20, picty='coper', price=15, numax=20)),
    1006: ('prop', dict(id=1006, name='甘草', icon='it_1006', type='mat', sys='', color='white', grade=1,
                        desc='采药所得的草药', cndrp=1, cnuse=0, cnusp=0, cntra=1, mnum=99, picty='coper', price=2, numax=99)),
    1007: ('prop', dict(id=1007, name='铁矿石', icon='it_1007', type='mat', sys='', color='white', grade=1,
                        desc='采矿所得的矿石', cndrp=1, cnuse=0, cnusp=0, cntra=1, mnum=99, picty='coper', price=3, numax=99)),
    1008: ('prop', dict(id=1008, name='金银花', icon='it_1008', type='mat', sys='', color='white', grade=1,
                        desc='采药所得的草药', cndrp=1, cnuse=0, cnusp=0, cntra=1, mnum=99, picty='coper', price=2, numax=99)),
    2001: ('equp', dict(id=2001, name='铁剑', icon='eq_2001', type='weapon', sys='', color='white', apos='rhand',
                        work='全部职业', grade=1, bind=0, wearcur=20, wearmax=100, stonm=0, miatt=5, maatt=9,
                        strth=2, cntra=1, price=40, desc='', suid=1, srcid=2001)),
    2002: ('equp', dict(id=2002, name='布衣', icon='eq_2002', type='armor', sys='', color='green', apos='bosom',
                        work='全部职业', grade=1, bind=0, wearcur=100, wearmax=100, stonm=0, maxhp=20,
                        cntra=1, price=30, desc='', suid=1, srcid=2002)),
    3001: ('stone', dict(id=3001, name='红宝石1级', icon='st_3001', type='red', color='white', grade=1,
                         attr='strth', attrv=2, cntra=1, price=10, desc='')),
    3002: ('stone', dict(id=3002, name='红宝石2级', icon='st_3002', type='red', color='green', grade=2,
                         attr='strth', attrv=5, cntra=1, price=30, desc='')),
    422: ('fmla', dict(id=422, name='回神丹配方', icon='it_422', rlev=1, llev=0, mnum=2, picty='coper', price=10,
                        desc='学会炼制回神丹')),
}
# suits (push 2/-14 on map entry): pieces (srcid, text) and bonuses (pieces worn, text)
SUITS = {1: dict(name='新手套装', pieces=[(2001, '铁剑'), (2002, '布衣')], bonus=[(2, '力量+5')], desc='')}
SHOP = [(1001, 'coper', 8), (1002, 'coper', 6), (1004, 'coper', 25), (1005, 'coper', 30), (2001, 'coper', 60), (3001, 'coper', 20)]
MALLS = [(1, '道具商城'), (2, '装备商城')]
MALL = {1: [(1001, 'mpnt', 2), (1004, 'mpnt', 5)], 2: [(2002, 'mpnt', 10)]}
PAGES = 4
COINS = (('gold', 10000), ('slver', 100), ('coper', 1))   # copper value of one coin


def bag(sess):
    with lock:
        b = state.setdefault('items', {}).get(rid(sess))
        if b is None:
            b = dict(pages=[dict(capc=24, slots={}), dict(capc=0, slots={}), dict(capc=0, slots={}),
                            dict(capc=0, slots={})],
                     depot=dict(capc=24, slots={0: ['prop', 1001, 5]}),
                     coper=role_money(sess), mpnt=50, buyback=[], malllog=[], equip={}, equip_set=0,
                     defs={i: dict(v) for i, (t, v) in CATALOG.items()})
            # row 0 holds the equipment the equipment guide (task 11022) points at
            for i, (c, n, q) in enumerate([('equp', 2001, 1), ('prop', 1002, 3), ('prop', 1003, 1), ('prop', 1004, 2),
                                           ('prop', 1001, 12), ('equp', 2002, 1), ('stone', 3001, 1), ('stone', 3001, 1),
                                           ('prop', 1005, 3), ('fmla', 422, 1)]):
                b['pages'][0]['slots'][i] = [c, copy_of(b, n) if c == 'equp' else n, q]
            state['items'][rid(sess)] = b
        return b


def copy_of(b, i):
    """A new piece of equipment i for bag b: its own record under an id no role holds yet."""
    n = state['item_seq'] = state.get('item_seq', 100000) + 1
    b['defs'][n] = dict(CATALOG[i][1], id=n, srcid=i)
    return n


def find(i):
    """(tag, record) of item i as the role holding it knows it, None when no role does."""
    for b in state.get('items', {}).values():
        if i in b['defs']:
            return CATALOG[b['defs'][i].get('srcid', i)][0], b['defs'][i]
    return None


def role_money(sess):
    r = sess.role if isinstance(sess.role, dict) else {}
    return r.get('gold', 0) * 10000 + r.get('slver', 10) * 100 + r.get('coper', 500)


def money(sess):
    c = bag(sess)['coper']
    return {'gold': c // 10000, 'slver': c % 10000 // 100, 'coper': c % 100}


def item_record(sess, item_id):
    rec = bag(sess)['defs'][item_id]
    return CATALOG[rec.get('srcid', item_id)][0], rec


def tag_of(sess, i):
    return item_record(sess, i)[0] if i in bag(sess)['defs'] else ''


def write_pack(out, pack):
    if pack['capc'] <= 0:
        return out.short(-1)
    out.short(pack['capc']).short(len(pack['slots']))
    for idx in sorted(pack['slots']):
        c, i, n = pack['slots'][idx]
        out.short(idx).int(i).utf(c).short(n)
    return out


def write_packs(out, sess):
    """516 tail: short nPacks, packs, short nDefs, (UTF tag, record) - as MenuHandler reads it."""
    b = bag(sess)
    b['shown'] = money(sess)    # the coins of the role record sent with the packs
    out.short(PAGES)
    for p in b['pages']:
        write_pack(out, p)
    out.short(len(b['defs']))
    for i in sorted(b['defs']):
        tag, rec = item_record(sess, i)
        out.utf(tag).record(tag, rec)
    return out


PARTS = ['head', 'bosom', 'leg', 'feet', 'glove', 'wrist', 'waist', 'shldr', 'lhand', 'rhand', 'lring', 'rring',
         'lear', 'rear', 'neck', 'fash']
SETS = 2


def role_fields(sess):
    """Role record fields of the equipment: eqiue (worn set) and weqps (grup of weqp, SETS sets)."""
    b = bag(sess)
    out = Out().short(SETS)
    for k in range(SETS):
        values = {}
        for part in PARTS:
            i = b['equip'].get((k, part))
            if i:
                values[part + 'n'], values[part] = 1, b['defs'][i]
        out.record('weqp', values)
    return {'eqiue': b['equip_set'], 'weqps': out}


def fail(text, title='提示'):
    """Kind -100 reply: GameMain shows the message (the client's own refusal path)."""
    return Out(kind=-100).utf(title).utf(text).short(0)


def itmz(sess, idx, c, i, n):
    return {'index': idx, 'cate': c, 'id': i, 'num': n, 'item': item_record(sess, i)[1]}


def add(sess, page, c, i, n):
    """Put n of item i into page (stacking first); returns push 7/-2 (1790) or None when full."""
    pack = bag(sess)['pages'][page]
    mnum = CATALOG[i][1].get('mnum', 1) if c == 'prop' else 1
    if i not in CATALOG:    # a held piece of equipment, perhaps from another role
        bag(sess)['defs'].setdefault(i, find(i)[1])
    out, entries = Out(), []
    while n > 0:
        idx = next((k for k, s in sorted(pack['slots'].items()) if s[0] == c and s[1] == i and s[2] < mnum), None)
        if idx is None:
            idx = next((k for k in range(pack['capc']) if k not in pack['slots']), None)
            if idx is None:
                break
            pack['slots'][idx] = [c, copy_of(bag(sess), i) if c == 'equp' and i in CATALOG else i, 0]
        q = min(n, mnum - pack['slots'][idx][2])
        pack['slots'][idx][2] += q
        n -= q
        entries.append((idx, q))
    out.int(len(entries))
    for idx, q in entries:
        out.byte(page).record('itmz', itmz(sess, idx, c, pack['slots'][idx][1], q))
    return push(7, -2, out) if entries else None


def take(sess, page, idx, c, i, n):
    """Remove n from slot idx; returns push 7/-4 (1788) or None when the slot does not hold it."""
    slots = bag(sess)['pages'][page]['slots']
    s = slots.get(idx)
    if s is None or s[0] != c or s[1] != i or n <= 0 or n > s[2]:
        return None
    s[2] -= n
    if s[2] <= 0:
        del slots[idx]
    return push(7, -4, Out().byte(page).short(idx).utf(c).int(i).short(n))


def count(sess, c, i):
    return sum(s[2] for p in bag(sess)['pages'] for s in p['slots'].values() if s[0] == c and s[1] == i)


def consume(sess, c, i, n):
    pushes = []
    for page, p in enumerate(bag(sess)['pages']):
        for idx in sorted(p['slots']):
            s = p['slots'][idx]
            if n > 0 and s[0] == c and s[1] == i:
                q = min(n, s[2])
                pushes.append(take(sess, page, idx, c, i, q))
                n -= q
    return pushes


def coins_push(sess):
    """Coin changes since the client last saw them: 2/-5 (507) takes, 2/-4 (508) adds an amount of one
    coin field; both also refresh the coins of an open shop / repair window (MenuHandler.refreshCurrency)."""
    m = money(sess)
    if isinstance(sess.role, dict):     # the role record of the next login carries the same coins
        sess.role.update(m)
    old, res = bag(sess).get('shown', m), []
    for f in ('gold', 'slver', 'coper'):
        d = m[f] - old.get(f, 0)
        if d:
            res.append(push(2, -5, Out().utf(f).int(-d)) if d < 0 else push(2, -4, Out().utf(f).int(d)))
    bag(sess)['shown'] = m
    return res


def pay(sess, currency, amount):
    """Takes amount of currency; False when it is not there."""
    b = bag(sess)
    if currency == 'mpnt':
        if b['mpnt'] < amount:
            return False
        b['mpnt'] -= amount
        return True
    value = dict(COINS).get(currency, 1) * amount
    if b['coper'] < value:
        return False
    b['coper'] -= value
    return True


# ---- 20 backpack ----------------------------------------------------------------------------

@on(2, 8)
def unlock_page(sess, cmd):
    pages = bag(sess)['pages']
    page = next((k for k, p in enumerate(pages) if p['capc'] <= 0), None)
    if page is None:
        return fail('背包页已全部开启')
    if not pay(sess, 'coper', 500):
        return fail('开启背包页需要5银')
    pages[page]['capc'] = 12
    return [Out().byte(page).short(12)] + coins_push(sess)


@on(7, 5)
def upgrade_page(sess, cmd):
    page = cmd.byte()
    p = bag(sess)['pages'][page]
    if p['capc'] <= 0 or p['capc'] >= 36:
        return fail('该背包页无法再扩充')
    if not pay(sess, 'coper', 300):
        return fail('扩充背包需要3银')
    p['capc'] += 6
    return [Out(), push(7, -6, Out().byte(page).utf('capc').short(p['capc']))] + coins_push(sess)


@on(7, 3)
def sort_page(sess, cmd):
    page, mode = cmd.byte(), cmd.utf()
    p = bag(sess)['pages'][page]
    order = {'equp': 0, 'stone': 1, 'prop': 2}
    merged = {}
    for c, i, n in p['slots'].values():
        merged[(c, i)] = merged.get((c, i), 0) + n
    p['slots'] = {}
    for c, i in sorted(merged, key=lambda x: (order.get(x[0], 3), x[1])):
        n, mnum = merged[(c, i)], (CATALOG[i][1].get('mnum', 1) if c == 'prop' else 1)
        while n > 0:
            p['slots'][len(p['slots'])] = [c, i, min(n, mnum)]
            n -= mnum
    return Out().byte(page).out(write_pack(Out(), p))


@on(7, 2)
def move(sess, cmd):
    src, idx, c, i, n, dst = cmd.byte(), cmd.short(), cmd.utf(), cmd.int(), cmd.short(), cmd.byte()
    if bag(sess)['pages'][dst]['capc'] <= 0:
        return fail('目标背包页未开启')
    removed = take(sess, src, idx, c, i, n)
    if removed is None:
        return fail('物品不存在')
    added = add(sess, dst, c, i, n)
    if added is None:
        add(sess, src, c, i, n)
        return fail('目标背包页已满')
    return [Out(), removed, added]


@on(7, 1)
def discard(sess, cmd):
    page, idx, c, i, n = cmd.byte(), cmd.short(), cmd.utf(), cmd.int(), cmd.short()
    if c == 'prop' and not CATALOG[i][1].get('cndrp'):
        return fail('该物品不可丢弃')
    removed = take(sess, page, idx, c, i, n)
    return [Out(), removed] if removed else fail('数量不足')


def use_item(sess, page, idx, i, target, tid):
    """Uses one item i (page -1 / idx -1 = any stack, the quick-use form); 1281 reply + removal."""
    tag, rec = item_record(sess, i)
    if tag != 'prop' or not rec.get('cnuse'):
        return fail('该物品不能使用')
    if idx >= 0:
        removed = [take(sess, page, idx, tag, i, 1)]
    else:
        removed = consume(sess, tag, i, 1) if count(sess, tag, i) else [None]
    if removed[0] is None:
        return fail('物品数量不足')
    if rec['type'] == 'fly':
        return [Out()] + removed + to_town(sess, rec)
    who = '宠物' if target == 1 else '自己'
    fed = __import__('character').feed_pet(sess, tid, i) if target == 1 else []   # 13/-2 pet updates
    return [Out(), push(5, 4, Out().utf('%s对%s使用了%s' % ('你', who, rec['name'])))] + removed + fed


@on(5, 1)
def use(sess, cmd):
    page, idx = cmd.byte(), cmd.short()
    if idx == -1:       # fstp quick use: (0, -1, id, target, targetId)
        return use_item(sess, page, -1, cmd.int(), cmd.byte(), cmd.int())
    return use_item(sess, page, idx, cmd.int(), cmd.byte(), cmd.int())


@on(5, 3)
def fly(sess, cmd):
    page, idx, i = cmd.byte(), cmd.short(), cmd.int()
    removed = take(sess, page, idx, 'prop', i, 1)
    if not removed:
        return fail('物品数量不足')
    return [Out(), removed] + to_town(sess, item_record(sess, i)[1])


def to_town(sess, rec):
    import world    # the role goes back to the first map's start (the town)
    town = world.MAPS[min(world.MAPS)]
    return [push(5, 4, Out().utf('使用了' + rec['name']))] + world.enter_map(sess, town['id'], *town['start'])


@on(6, 6)
def learn_recipe(sess, cmd):
    page, idx, i = cmd.byte(), cmd.short(), cmd.int()
    tag, rec = item_record(sess, i)
    if tag != 'fmla':
        return fail('这不是配方')
    removed = take(sess, page, idx, tag, i, 1)
    if removed is None:
        return fail('物品数量不足')
    __import__('character').char(sess)['recipes'].append(i)     # the item's id names the recipe
    return [Out(), removed, push(5, 4, Out().utf('学会了' + rec['name']))]


# ---- 21 equipment ---------------------------------------------------------------------------

def equp_reply(sess, i, sound=None):
    out = Out().record('equp', bag(sess)['defs'][i])
    return out.utf(sound) if sound is not None else out


STATS = [('miatt', '攻击'), ('maatt', '最大攻击'), ('strth', '力量'), ('agil', '敏捷'), ('maxhp', '生命值上限')]


@on(4, 7)
def compare(sess, cmd):
    """Compare (mode 0 a bag item, 1 a shop item) with the part worn in the current set: reply (1031) is one text."""
    i, mode = cmd.int(), cmd.byte()
    if tag_of(sess, i) != 'equp':
        return fail('只能比较装备')
    rec = CATALOG[i][1] if mode == 1 else bag(sess)['defs'][i]     # a shop item is a fresh copy
    worn_id = bag(sess)['equip'].get((bag(sess)['equip_set'], rec['apos']))
    worn = bag(sess)['defs'][worn_id] if worn_id else {}
    lines = ['%s 对比 %s' % (rec['name'], worn.get('name', '未装备'))]
    for f, label in STATS:
        a, b = rec.get(f, 0), worn.get(f, 0)
        if a or b:
            lines.append('%s:%d(%+d)' % (label, a, a - b))
    return Out().utf('<br/>'.join(lines))


def equip(sess, cmd, bind):
    setno, page, idx, i = cmd.int(), cmd.byte(), cmd.short(), cmd.int()
    if tag_of(sess, i) != 'equp':
        return fail('不是装备')
    removed = take(sess, page, idx, 'equp', i, 1)
    if removed is None:
        return fail('物品不存在')
    rec = bag(sess)['defs'][i]
    if bind:
        rec['bind'] = 1
    back = bag(sess)['equip'].get((setno, rec['apos']))
    bag(sess)['equip'][(setno, rec['apos'])] = i
    res = [Out().utf('equp').utf(rec['apos']), removed, worn_push(sess, setno, rec['apos'])]
    if back:
        res.append(add(sess, 0, 'equp', back, 1))
    return res


def worn_push(sess, setno, part):
    """Push 2/-3 (509): the worn item of one part of one set (flag 1 = now empty)."""
    i = bag(sess)['equip'].get((setno, part))
    out = Out().byte(setno).utf(part).byte(0 if i else 1)
    return push(2, -3, out.record('equp', bag(sess)['defs'][i]) if i else out)


@on(4, 1)
def equip_plain(sess, cmd):
    return equip(sess, cmd, False)


@on(4, 10)
def equip_bind(sess, cmd):
    return equip(sess, cmd, True)


@on(4, 2)
def unequip(sess, cmd):
    setno, part = cmd.int(), cmd.utf()
    i = bag(sess)['equip'].pop((setno, part), None)
    if i is None:
        return fail('该部位没有装备')
    added = add(sess, 0, 'equp', i, 1)
    if added is None:
        bag(sess)['equip'][(setno, part)] = i
        return fail('背包已满')
    return [Out(), added, worn_push(sess, setno, part)]


@on(2, 6)
def switch_set(sess, cmd):
    k = cmd.int()
    if not 0 <= k < SETS:
        return fail('没有这套装备')
    bag(sess)['equip_set'] = k
    return [Out(), push(2, -1, Out().utf('eqiue').byte(k))]


@on(4, 4)
def bind_item(sess, cmd):
    i = cmd.int()
    if tag_of(sess, i) != 'equp':
        return fail('只有装备可以绑定')
    bag(sess)['defs'][i]['bind'] = 1
    return equp_reply(sess, i)


MSTONE = 1     # sockets of a weapon or armor (ceqp.cxml mstone); the tooltip shows stonm/MSTONE


@on(4, 5)
def inlay(sess, cmd):
    i, _, stone_idx, stone_id, protect = cmd.int(), cmd.byte(), cmd.short(), cmd.int(), cmd.byte()
    rec = bag(sess)['defs'].get(i)
    if tag_of(sess, i) != 'equp' or CATALOG.get(stone_id, ('',))[0] != 'stone':
        return fail('请选择装备和宝石')
    if rec['stonm'] >= MSTONE:
        return fail('镶嵌孔已满')
    removed = take(sess, 0, stone_idx, 'stone', stone_id, 1)
    if removed is None:
        return fail('宝石不存在')
    bag(sess).setdefault('inlaid', {}).setdefault(i, []).append(stone_id)
    rec['stonm'] += 1
    rec['strth'] = rec.get('strth', 0) + CATALOG[stone_id][1]['attrv']
    return [equp_reply(sess, i, 'inlay.wav'), removed]


@on(4, 11)
def unstone(sess, cmd):
    i = cmd.int()
    rec = bag(sess)['defs'].get(i)
    if not rec or not rec.get('stonm'):
        return fail('没有可取下的宝石')
    stones = bag(sess).get('inlaid', {}).get(i, [])
    free = [k for k in range(bag(sess)['pages'][0]['capc']) if k not in bag(sess)['pages'][0]['slots']]
    if len(free) < len(stones):
        return fail('背包已满')
    rec['stonm'] = 0
    rec['strth'] = CATALOG[rec['srcid']][1].get('strth', 0)
    return [equp_reply(sess, i)] + [add(sess, 0, 'stone', k, 1) for k in bag(sess).get('inlaid', {}).pop(i, [])]


def suits_push(sess, map_id):
    out = Out().short(len(SUITS))
    for k in sorted(SUITS):
        s = SUITS[k]
        eidn, sues = Out().short(len(s['pieces'])), Out().short(len(s['bonus']))
        for i, text in s['pieces']:
            eidn.int(i).utf(text)
        for n, text in s['bonus']:
            sues.byte(n).utf(text)
        out.record('suit', dict(id=k, name=s['name'], eidn=eidn, sues=sues, desc=s['desc']))
    return [push(2, -14, out)]


state.setdefault('enter_map_hooks', []).append(suits_push)


# ---- 26 repair ------------------------------------------------------------------------------

def repair(sess, ids):
    fix = [i for i in ids if bag(sess)['defs'][i]['wearcur'] < bag(sess)['defs'][i]['wearmax']]
    if not fix:
        return fail('装备无需修理')
    cost = sum(bag(sess)['defs'][i]['wearmax'] - bag(sess)['defs'][i]['wearcur'] for i in fix)
    if not pay(sess, 'coper', cost):
        return fail('修理需要%d铜,金钱不足' % cost)
    out = Out().short(len(fix))
    for i in fix:
        rec = bag(sess)['defs'][i]
        rec['wearcur'] = rec['wearmax']
        out.int(i).short(1).utf('wearcur').int(rec['wearcur'])
    return [Out(), push(4, -1, out)] + coins_push(sess)


@on(4, 8)
def repair_one(sess, cmd):
    i = cmd.int()
    if tag_of(sess, i) != 'equp':
        return fail('只能修理装备')
    return repair(sess, [i])


@on(4, 9)
def repair_all(sess, cmd):
    setno = cmd.byte()
    worn = [i for (s, part), i in bag(sess)['equip'].items() if s == setno]
    return repair(sess, worn or [s[1] for p in bag(sess)['pages'] for s in p['slots'].values() if s[0] == 'equp'])


# ---- 22 depot -------------------------------------------------------------------------------

@on(7, 6)
def depot_open(sess, cmd):
    out = Out().short(0)
    write_pack(out, bag(sess)['depot'])
    ids = sorted({s[1] for s in bag(sess)['depot']['slots'].values()})
    out.short(len(ids))
    for i in ids:
        tag, rec = item_record(sess, i)
        out.utf(tag).record(tag, rec)
    return out


@on(7, 7)
def depot_out(sess, cmd):
    idx, i, c, n = cmd.short(), cmd.int(), cmd.utf(), cmd.short()
    slots = bag(sess)['depot']['slots']
    s = slots.get(idx)
    if s is None or s[1] != i or n <= 0 or n > s[2]:
        return fail('仓库中没有这么多')
    added = add(sess, 0, c, i, n)
    if added is None:
        return fail('背包已满')
    s[2] -= n
    if s[2] <= 0:
        del slots[idx]
    return [Out().short(idx).int(i).utf(c).short(n), added]


@on(7, 8)
def depot_in(sess, cmd):
    page, idx, c, i, n = cmd.byte(), cmd.short(), cmd.utf(), cmd.int(), cmd.short()
    removed = take(sess, page, idx, c, i, n)
    if removed is None:
        return fail('数量不足')
    d = bag(sess)['depot']
    didx = next((k for k, s in sorted(d['slots'].items()) if s[0] == c and s[1] == i), None)
    if didx is None:
        didx = next((k for k in range(d['capc']) if k not in d['slots']), None)
        if didx is None:
            add(sess, page, c, i, n)
            return fail('仓库已满')
        d['slots'][didx] = [c, i, 0]
    d['slots'][didx][2] += n
    return [Out().short(1).short(didx).int(i).utf(c).short(n), removed]


# ---- 24 NPC shop / 25 mall ------------------------------------------------------------------

def spck(sess, entries, name, stock=None):
    items = Out().short(len(entries))
    for k, (i, cur, price) in enumerate(entries):
        tag, rec = item_record(sess, i)
        items.record('sitm', dict(index=k, id=i, type=tag, name=rec['name'], icon=rec['icon'],
                                  num=stock[k] if stock else -1, cate=cur, pnum=price, item=rec))
    return Out().record('spck', dict(id=0, name=name, items=items))


@on(14, 5)
def shop_open(sess, cmd):
    cmd.int()
    return spck(sess, SHOP, '商店')


def buy(sess, entries, i, n, log=None):
    entry = next((e for e in entries if e[0] == i), None)
    if entry is None or n <= 0:
        return fail('没有这件商品')
    tag = item_record(sess, i)[0]
    if not pay(sess, entry[1], entry[2] * n):
        return fail('金钱不足' if entry[1] != 'mpnt' else '商城点数不足')
    added = add(sess, 0, tag, i, n)
    if added is None:
        bag(sess)['coper' if entry[1] != 'mpnt' else 'mpnt'] += entry[2] * n * (dict(COINS).get(entry[1], 1))
        return fail('背包已满')
    if log is not None:
        log.insert(0, (CATALOG[i][1]['name'], entry[1], entry[2] * n))
    return [Out(), added] + coins_push(sess)


@on(14, 3)
def shop_buy(sess, cmd):
    npc, tag, i, n = cmd.int(), cmd.utf(), cmd.int(), cmd.short()
    return buy(sess, SHOP, i, n)


@on(14, 4)
def shop_sell(sess, cmd):
    npc, page, idx, c, i, n = cmd.int(), cmd.byte(), cmd.short(), cmd.utf(), cmd.int(), cmd.short()
    rec = bag(sess)['defs'].get(i)
    if rec is None or not rec.get('cntra'):
        return fail('该物品不可出售')
    removed = take(sess, page, idx, c, i, n)
    if removed is None:
        return fail('数量不足')
    bag(sess)['coper'] += rec['price'] * n
    bb = bag(sess)['buyback']
    bb.insert(0, [i, n])
    del bb[8:]
    return [removed, Out()] + coins_push(sess)


@on(14, 15)
def buyback_list(sess, cmd):
    bb = bag(sess)['buyback']
    return spck(sess, [(i, 'coper', bag(sess)['defs'][i]['price']) for i, n in bb], '回购', [n for i, n in bb])


@on(14, 11)
def buyback(sess, cmd):
    npc, tag, i, n = cmd.int(), cmd.utf(), cmd.int(), cmd.short()
    bb = bag(sess)['buyback']
    entry = next((e for e in bb if e[0] == i), None)
    if entry is None or n > entry[1]:
        return fail('没有可回购的物品')
    res = buy(sess, [(i, 'coper', bag(sess)['defs'][i]['price'])], i, n)
    if isinstance(res, list):
        entry[1] -= n
        if entry[1] <= 0:
            bb.remove(entry)
        res[0] = Out().utf(tag).int(i).short(n)
    return res


@on(14, 7)
def mall_list(sess, cmd):
    out = Out().short(len(MALLS))
    for i, name in MALLS:
        out.int(i).utf(name)
    return out


@on(14, 8)
def mall_open(sess, cmd):
    m = cmd.int()
    return spck(sess, MALL.get(m, []), dict(MALLS).get(m, ''))


@on(14, 10)
def mall_buy(sess, cmd):
    npc, tag, i, n = cmd.int(), cmd.utf(), cmd.int(), cmd.short()
    entries = [e for m in MALL.values() for e in m]
    return buy(sess, entries, i, n, bag(sess)['malllog'])


@on(14, 9)
def mall_log(sess, cmd):
    log = bag(sess)['malllog'][:20]
    out = Out().short(len(log))
    for name, cur, num in log:
        out.utf(name).utf(cur).int(num).utf('今天')
    return out


# ---- 27 stone fusion ------------------------------------------------------------------------

@on(14, 20)
def fuse(sess, cmd):
    picks = [(cmd.int(), cmd.short(), cmd.short()) for _ in range(cmd.byte())]
    cmd.int()
    if len(picks) != 2:
        return fail('需要两颗宝石')
    ids = [p[0] for p in picks]
    if ids[0] != ids[1] or CATALOG.get(ids[0], ('',))[0] != 'stone' or ids[0] + 1 not in CATALOG:
        return fail('需要两颗相同的低级宝石')
    slots = bag(sess)['pages'][0]['slots']
    for i, idx, _ in picks:     # both picks are checked before either is taken
        s = slots.get(idx)
        if s is None or s[1] != i or s[2] < [p[1] for p in picks].count(idx):
            return fail('宝石数量不足')
    removed = [take(sess, 0, idx, 'stone', i, 1) for i, idx, _ in picks]
    return [Out()] + removed + [add(sess, 0, 'stone', ids[0] + 1, 1),
                                push(5, 4, Out().utf('合成成功:' + CATALOG[ids[0] + 1][1]['name']))]
