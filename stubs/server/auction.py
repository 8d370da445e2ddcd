"""Auction stand-in: auction house, want-to-buy board and recharge.

Listings and requests live in state['auction'] (shared by every player); coins and bag through
items.py. Replies follow AuctionHandler.accepts (2561-2574) and GameMenuHandler (5121-5124).

Recharge is a BILLING service: BILLING['paid'] stays False, so every top-up (20/2) is answered
unpaid with the kind -100 dialog the client shows for refusals; only a test's own call of
set_billing_paid() changes that.
"""

import time

import character
import items
import social
from core import on, Out, push, rid, sessions, state, lock

PER_PAGE = 8
BILLING = {'paid': False}
CARDS = {'szxcz': [(1, 10, 100), (2, 30, 300), (3, 50, 500)], 'sdkcz': [(1, 10, 100), (2, 30, 300)],
         'jwkcz': [(1, 10, 100), (2, 50, 500)], 'ztkcz': [(1, 30, 300), (2, 100, 1000)]}


def set_billing_paid(paid):
    """For tests only: make the billing stand-in answer paid."""
    BILLING['paid'] = bool(paid)


def board():
    with lock:
        b = state.get('auction')
        if b is None:
            b = state['auction'] = dict(next=3, lots=[
                dict(id=1, seller='npc', tag='prop', itid=1001, name='金创药', level=1, qty=5, moty='coper',
                     price=50, buyout=120, bidder=None),
                dict(id=2, seller='npc', tag='equp', itid=2001, name='铁剑', level=1, qty=1, moty='slver',
                     price=2, buyout=0, bidder=None)],
                wants=[dict(id=1, buyer='npc', name='金创药', num=10, moty='coper', price=6, itid=1001)])
        return b


def page(rows, offset, writer):
    out = Out().short(len(rows)).short(PER_PAGE)
    part = rows[offset:offset + PER_PAGE]
    out.short(len(part))
    for r in part:
        writer(out, r)
    return out


def lot_row(out, r):
    out.int(r['id']).utf(r['tag']).int(r['itid']).utf(r['name']).byte(r['level']).utf(r['moty'])
    out.int(r['price']).int(r['buyout'])


def want_row(out, r):
    out.int(r['id']).utf(r['name']).short(r['num']).utf(r['moty']).int(r['price'])


def coin_total(sess, moty, amount):
    return amount * dict(items.COINS).get(moty, 1)


def credit(key_, moty, amount, text):
    """Coins to player key_; when online, its session gets the coin change and a notice."""
    b = state.get('items', {}).get(key_)
    if b is not None:
        b['coper'] += amount * dict(items.COINS).get(moty, 1)
        s = next((s for s in list(sessions.values()) if s.kind == 'game' and s.role and rid(s) == key_), None)
        if s is not None:
            unit = {'gold': '金', 'slver': '银'}.get(moty, '铜')
            s.send(*items.coins_push(s) + [push(1, -5, Out().utf('拍卖行').utf(text + ',得到%d%s' % (amount, unit)).short(0))])


def give(sess, r):
    """The lot's goods to sess: a pet joins its pets (13/-3), an item its bag; None when full."""
    if r['tag'] != 'pet':
        return items.add(sess, 0, r['tag'], r['itid'], r['qty'])
    c = character.char(sess)
    if len(c['pets']) >= c['plnm']:
        return None
    c['pets'].append(r['pet'])
    return push(13, -3, Out().record('pet', r['pet']))


# ---- 28 auction house -----------------------------------------------------------------------

@on(10, 13)
def browse(sess, cmd):
    return page(board()['lots'], cmd.short(), lot_row)


@on(10, 1)
def listings(sess, cmd):
    keys = [cmd.utf(), cmd.utf(), cmd.utf()]
    offset = cmd.short()
    keys = [k for k in keys if k]
    if not keys:   # no keys: the player's own listings (ausl)
        rows = [r for r in board()['lots'] if r['seller'] == rid(sess)]
    else:
        rows = [r for r in board()['lots'] if r['tag'] in keys or r['moty'] in keys]
    return page(rows, offset, lot_row)


@on(10, 6)
def search(sess, cmd):
    text = cmd.utf()
    rows = [r for r in board()['lots'] if text in r['name'] or text == str(r['itid'])]
    return page(rows, 0, lot_row)


@on(10, 5)
def lot_info(sess, cmd):
    i = cmd.int()
    r = next((r for r in board()['lots'] if r['id'] == i), None)
    if r is None:
        return items.fail('该拍品已不存在')
    return Out().utf('%s x%d<br/>当前价:%d 一口价:%d<br/>%s' % (
        r['name'], r['qty'], r['price'], r['buyout'], '已有人出价' if r['bidder'] else '暂无出价'))


@on(10, 3)
def sell(sess, cmd):
    cmd.byte()
    idx, cate, itid, qty = cmd.short(), cmd.utf(), cmd.int(), cmd.byte()
    moty, extra, start, buyout = cmd.utf(), cmd.utf(), cmd.int(), cmd.int()
    if moty not in ('gold', 'slver', 'coper'):
        moty = 'coper'
    if start <= 0 or (buyout and buyout <= start):
        return items.fail('价格不正确')
    if cate == 'pet':   # a pet of the role's own, neither bound nor out fighting
        c = character.char(sess)
        rec = character.find_pet(c, itid)
        if rec is None or rec['bind'] or rec['state'] == 'fight':
            return items.fail('绑定或出战的宠物不能拍卖')
        c['pets'].remove(rec)
        qty, removed = 1, push(13, 7, Out().int(itid))   # (3335) empties its slot in the pet list
    else:
        rec = items.bag(sess)['defs'].get(itid)
        if rec is None or (cate == 'equp' and rec.get('bind')) or (cate in ('prop', 'stone', 'fmla') and not rec.get('cntra')):
            return items.fail('绑定物品不能拍卖')
        removed = items.take(sess, 0, idx, cate, itid, qty)
        if removed is None:
            return items.fail('物品数量不足')
    b = board()
    b['lots'].append(dict(id=b['next'], seller=rid(sess), tag=cate, itid=itid, name=rec['name'],
                          level=rec.get('grade', 1), qty=qty, moty=moty, price=start, buyout=buyout, bidder=None,
                          pet=rec if cate == 'pet' else None))
    b['next'] += 1
    return [Out(), removed]


@on(10, 2)
def bid(sess, cmd):
    i, price = cmd.int(), cmd.int()
    b = board()
    r = next((r for r in b['lots'] if r['id'] == i), None)
    if r is None:
        return items.fail('该拍品已不存在')
    if r['seller'] == rid(sess):
        return items.fail('不能竞拍自己的物品')
    least = r['price'] + r['price'] // 100 * 10
    if price == 0:   # buy-out
        if not r['buyout']:
            return items.fail('该拍品没有一口价')
        price = r['buyout']
    elif price < least:
        return items.fail('出价不能低于%d。' % least)
    if not items.pay(sess, r['moty'], price):
        return items.fail('金钱不足')
    if r['bidder']:
        credit(r['bidder'], r['moty'], r['price'], '你对%s的出价已被超过' % r['name'])
    r['bidder'], r['price'] = rid(sess), price
    res = [Out()]
    if r['buyout'] and price >= r['buyout']:
        b['lots'].remove(r)
        credit(r['seller'], r['moty'], price, '你的%s已拍出' % r['name'])
        added = give(sess, r)
        res.append(added if added else items.fail('背包已满,物品暂存拍卖行'))
    return res + items.coins_push(sess)


@on(10, 4)
def cancel(sess, cmd):
    i, offset = cmd.int(), cmd.short()
    b = board()
    r = next((r for r in b['lots'] if r['id'] == i and r['seller'] == rid(sess)), None)
    if r is None:
        return items.fail('只能取消自己的拍品')
    if r['bidder']:
        return items.fail('已有人出价,不能取消')
    added = give(sess, r)
    if added is None:
        return items.fail('背包已满')
    b['lots'].remove(r)
    rows = [x for x in b['lots'] if x['seller'] == rid(sess)]
    return [page(rows, offset, lot_row), added]


# ---- 29 want-to-buy board -------------------------------------------------------------------

@on(10, 7)
def want(sess, cmd):
    cate, name, num, moty, price, extra = cmd.utf(), cmd.utf(), cmd.short(), cmd.utf(), cmd.int(), cmd.utf()
    if moty not in ('gold', 'slver', 'coper'):
        moty = 'coper'
    # the name field also takes the prop's id (a phone without Chinese input types '1001')
    itid = next((i for i, (t, v) in items.CATALOG.items() if t == 'prop' and name in (v['name'], str(i))), None)
    if itid is None:
        return items.fail('没有名为%s的道具' % name)
    if num <= 0 or num > 999 or price <= 0:
        return items.fail('数量或价格不正确')
    if not items.pay(sess, moty, price * num):
        return items.fail('金钱不足')
    b = board()
    b['wants'].append(dict(id=b['next'], buyer=rid(sess), name=items.CATALOG[itid][1]['name'], bname=social.me(sess)[1], num=num, moty=moty, price=price, itid=itid))
    b['next'] += 1
    return [Out()] + items.coins_push(sess)


@on(10, 8)
def my_wants(sess, cmd):
    keys = [k for k in (cmd.utf(), cmd.utf(), cmd.utf()) if k]
    offset = cmd.short()
    if not keys:   # no keys: the player's own requests (wblt); keys: the filtered board (wbsr serh)
        rows = [r for r in board()['wants'] if r['buyer'] == rid(sess)]
    else:
        rows = [r for r in board()['wants'] if r['moty'] in keys]
    return page(rows, offset, want_row)


@on(10, 14)
def all_wants(sess, cmd):
    return page(board()['wants'], cmd.short(), want_row)


@on(10, 11)
def search_wants(sess, cmd):
    text = cmd.utf()
    return page([r for r in board()['wants'] if text in r['name'] or text == str(r['itid'])], 0, want_row)


@on(10, 9)
def want_info(sess, cmd):
    i = cmd.int()
    r = next((r for r in board()['wants'] if r['id'] == i), None)
    if r is None:
        return items.fail('该求购已不存在')
    return Out().utf('求购%s x%d<br/>单价:%d' % (r['name'], r['num'], r['price']))


@on(10, 10)
def cancel_want(sess, cmd):
    i, offset = cmd.int(), cmd.short()
    b = board()
    r = next((r for r in b['wants'] if r['id'] == i and r['buyer'] == rid(sess)), None)
    if r is None:
        return items.fail('只能取消自己的求购')
    b['wants'].remove(r)
    items.bag(sess)['coper'] += coin_total(sess, r['moty'], r['price'] * r['num'])
    rows = [x for x in b['wants'] if x['buyer'] == rid(sess)]
    return [page(rows, offset, want_row)] + items.coins_push(sess)


@on(10, 12)
def sell_to_want(sess, cmd):
    i, amount = cmd.int(), cmd.int()
    b = board()
    r = next((r for r in b['wants'] if r['id'] == i), None)
    if r is None:
        return items.fail('该求购已不存在')
    if r['buyer'] == rid(sess):
        return items.fail('不能出售给自己')
    if amount <= 0 or amount > r['num']:
        return items.fail('出售数量不正确')
    if items.count(sess, 'prop', r['itid']) < amount:
        return items.fail('背包中该道具数量不足')
    removed = items.consume(sess, 'prop', r['itid'], amount)
    r['num'] -= amount
    if r['num'] <= 0:
        b['wants'].remove(r)
    items.bag(sess)['coper'] += coin_total(sess, r['moty'], r['price'] * amount)
    if r.get('bname'):   # the goods reach the buyer as a mail attachment
        s = social.S()
        s['next_mail'] += 1
        social.mail_box(r['bname']).append({
            'id': s['next_mail'], 'from': '求购', 'frid': 0, 'time': time.strftime('%m-%d %H:%M'), 'read': 0,
            'ibag': 1, 'title': '求购到货', 'text': '%s x%d' % (r['name'], amount), 'items': [('prop', r['itid'], amount)]})
    return [Out()] + removed + items.coins_push(sess)


# ---- 30 recharge and points -----------------------------------------------------------------

@on(20, 1)
def card_list(sess, cmd):
    kind = cmd.utf()
    cards = CARDS.get(kind, [])
    out = Out().short(len(cards))
    for cid, value, gold in cards:
        out.short(cid).short(value).short(gold).utf('%d元' % value)
    return out


@on(20, 2)
def top_up(sess, cmd):
    kind, cid, value, number, password = cmd.utf(), cmd.short(), cmd.short(), cmd.utf(), cmd.utf()
    if not BILLING['paid']:
        return items.fail('充值未成功:卡号%s未付款或无效,请确认后再试。' % number, '充值失败')
    gold = next((g for c, v, g in CARDS.get(kind, []) if c == cid), value * 10)
    b = items.bag(sess)
    b['inte'] = b.get('inte', 0) + gold
    b.setdefault('rlog', []).insert(0, ('%s %d元' % (kind, value), gold, time.strftime('%m-%d %H:%M')))
    return items.fail('充值成功,获得%d积分' % gold, '充值')


@on(20, 3)
def points(sess, cmd):
    return Out().int(items.bag(sess).get('inte', 0))


@on(20, 4)
def recharge_log(sess, cmd):
    log = items.bag(sess).get('rlog', [])[:20]
    out = Out().short(len(log))
    for name, inte, date in log:
        out.utf(name).short(inte).utf(date)
    return out
