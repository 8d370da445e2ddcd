"""Social area of the stand-in: chat (15/x), mail and GM mail (11/x, 2/20), look at a player (2/5),
team (16/3-16/5, 16/26), friends/blacklist/contacts (16/1, 16/2, 16/8-16/11, 16/22, 16/27, 16/28),
master and apprentice (16/15-16/19), faction (12/x), rankings (16/12), events and rewards (16/29-16/31,
14/16, 14/17).

Other players are a few roles kept as data (OTHERS); what the user does (a chat line, a mail, a friend,
a faction) is stored in state['social'] and shows when the lists are asked for again.
"""

from core import on, on_disconnect, Out, push, rid, state, sessions, log
import items
import character

OTHERS = [
    # id, name, grade, job, wealth, pk, hours
    (5001, '李逍遥', 32, '剑客', 12000, 5, 120),
    (5002, '赵灵儿', 45, '法师', 56000, 0, 300),
    (5003, '林月如', 28, '剑客', 8000, 12, 80),
    (5004, 'anu', 41, '医师', 23000, 2, 210),
]
GM = 'GM'
ACTIVITIES = [
    # id, name, text, lowest grade, choices (text, value, what it grants: coin field or 'exp', amount)
    (1, '新手礼包', '等级达到10级可领取', 10, [('领取100金币', 100, 'gold', 100), ('领取500经验', 500, 'exp', 500)]),
    (2, '每日签到', '每天登录即可领取', 1, [('签到领取50银', 50, 'slver', 50)]),
]
REWARDS = [
    # id, name, desc, state (0 = take directly, 1 = needs a code), grant (coin field or item id, amount)
    (1, '登录奖励', '连续登录奖励：金创药x5', 0, (1001, 5)),
    (2, '兑换码奖励', '输入兑换码领取：100银', 1, ('slver', 100)),
]


def S():
    s = state.get('social')
    if s is None:
        s = state['social'] = {
            'players': dict((o[0], {'id': o[0], 'name': o[1], 'grade': o[2], 'job': o[3], 'wealth': o[4],
                                    'pk': o[5], 'hours': o[6]}) for o in OTHERS),
            'mail': {},        # role name -> [mail dict]
            'next_mail': 100,
            'friends': {},     # role id -> [ids]
            'black': {},       # role id -> [ids]
            'master': {},      # apprentice id -> master id
            'factions': {},    # faction name -> {'boss': id, 'members': {id: rank}, 'titles': [...]}
            'member_of': {},   # role id -> faction name
            'claimed': {},     # role id -> set of reward ids
        }
        s['mail'][OTHERS[0][1]] = []
    return s


def me(sess):
    """(id, name) of the session's role; the role record kept by the login module, else a default."""
    r = sess.role if isinstance(sess.role, dict) else {}
    i, name = rid(sess), r.get('name') or sess.account or '我'
    p = S()['players'].setdefault(i, {'id': i, 'name': name, 'grade': 1, 'job': '剑客', 'wealth': 0,
                                      'pk': 0, 'hours': 0})
    p['name'] = name
    p['sess'] = sess
    p['grade'], p['job'] = int(r.get('grade') or p['grade']), r.get('job') or p['job']
    return i, name


def by_name(name):
    for p in S()['players'].values():
        if p['name'] == name:
            return p
    return None


def online(p):
    return 'sess' in p or p['id'] in (5001, 5002)


on_disconnect.append(lambda sess: sess.role and S()['players'].get(rid(sess), {}).pop('sess', None))   # a closed connection (or a logout) reads offline


def page(items, offset, size=16):
    return items[offset:offset + size]


# ---- chat -------------------------------------------------------------------------------------

def chat_line(chan, pid, name, text, target=''):
    return push(15, -1, Out().int(1).utf(chan).int(pid).utf(name).utf(text).utf(target))


@on(15, 1)
def chat_send(sess, cmd):
    chan, to, text = cmd.utf(), cmd.utf(), cmd.utf()
    rid, name = me(sess)
    reply = Out().int(rid)
    if chan == 'prvte':
        p = by_name(to)
        if p is None:
            return [reply, chat_line('systm', 0, '系统', '玩家 %s 不存在或不在线' % to)]
        if 'sess' in p and p['sess'] is not sess:
            p['sess'].send(chat_line('prvte', rid, name, text))
            return [reply]
        # a kept role answers a private line
        return [reply, chat_line('prvte', p['id'], p['name'], '收到：' + text)]
    line = chat_line(chan, rid, name, text)
    import world
    fact, team = S()['member_of'].get(rid), [team_of(rid)[0]] + team_of(rid)[1]
    # 帮派 reaches the faction's members, 队伍 the team, 地图 the roles on the map, the others everyone
    hears = {'factn': lambda o: fact is not None and S()['member_of'].get(me(o)[0]) == fact,
             'group': lambda o: me(o)[0] in team, 'map': lambda o: o in world.others(sess)}.get(chan, lambda o: True)
    for other in list(sessions.values()):
        if other is not sess and other.kind == 'game' and other.role is not None and hears(other):
            try:
                other.send(chat_line(chan, rid, name, text))
            except Exception as e:
                log('chat broadcast failed', e)
    return [reply, line]


# chat links: a [name] link in a chat line asks for the item, stone, skill or pet behind it

def link_item(sess, i, tag):
    found = items.find(i)     # a piece of equipment is held under its own id, by whichever role
    return found[1] if found and found[0] == tag else None


@on(4, 3)
def link_equp(sess, cmd):
    rec = link_item(sess, cmd.int(), 'equp')
    return [Out().record('equp', rec)] if rec else [chat_line('systm', 0, '系统', '该物品已不存在')]


@on(5, 2)
def link_prop(sess, cmd):
    rec = link_item(sess, cmd.int(), 'prop')
    return [Out().record('prop', rec)] if rec else [chat_line('systm', 0, '系统', '该物品已不存在')]


@on(5, 4)
def link_stone(sess, cmd):
    rec = link_item(sess, cmd.int(), 'stone')
    return [Out().utf('%s<br/>%s' % (rec['name'], rec.get('desc', '')) if rec else '该物品已不存在')]


@on(6, 2)
def link_skill(sess, cmd):
    i = cmd.int()
    sk = next((k for k in character.char(sess)['skills'] if k['id'] == i), None)
    return [Out().record('skil', sk)] if sk else [chat_line('systm', 0, '系统', '没有这个技能')]


@on(13, 8)
def link_pet(sess, cmd):
    i, _ = cmd.int(), cmd.byte()
    pet = next((p for s in sessions.values() if s.role is not None
                for p in character.char(s)['pets'] if p.get('id') == i), None)
    pet = pet or next((r['pet'] for r in state.get('auction', {}).get('lots', []) if r.get('pet') and r['itid'] == i), None)
    return [Out().record('pet', pet)] if pet else [chat_line('systm', 0, '系统', '该宠物已不存在')]


# ---- mail and GM mail -------------------------------------------------------------------------

def mail_box(name):
    return S()['mail'].setdefault(name, [])


@on(11, 1)
def mail_list(sess, cmd):
    offset = cmd.short()
    box = mail_box(me(sess)[1])
    rows = page(box[::-1], offset, 5)
    out = Out().short(len(box)).short(5).short(len(rows))
    for m in rows:
        out.record('mail', dict(m, pack=mail_pack(sess, m)))
    return [out]


@on(11, 2)
def mail_send(sess, cmd):
    to, text = cmd.utf(), cmd.utf()
    money = [cmd.int() for _ in range(6)]
    n = cmd.short()
    wanted = [(cmd.short(), cmd.utf(), cmd.int(), cmd.short()) for _ in range(n)]
    rid, name = me(sess)
    s = S()
    if to != GM and by_name(to) is None:
        return [Out(), push(15, -1, Out().int(1).utf('systm').int(0).utf('系统').utf('收件人 %s 不存在' % to).utf(''))]
    # the sent money leaves the purse (a mail whose money the sender lacks is refused whole) and
    # attached items leave the sender's bag (page 0)
    if sum(money[:3]) and not items.pay(sess, 'coper', money[0] * 10000 + money[1] * 100 + money[2]):
        return items.fail('金钱不足，邮件未寄出')
    sent, moved = [], items.coins_push(sess)
    for idx, c, i, num in wanted:
        gone = items.take(sess, 0, idx, c, i, num)
        if gone is not None:
            sent.append((c, i, num))
            moved.append(gone)
    s['next_mail'] += 1
    import time
    m = {'id': s['next_mail'], 'from': name, 'frid': rid, 'time': time.strftime('%m-%d %H:%M'), 'read': 0,
         'ibag': 0, 'title': text[:8], 'text': text, 'gold': money[0], 'slver': money[1], 'coper': money[2],
         'fgld': money[3], 'fslv': money[4], 'fcoe': money[5], 'items': sent}
    m['ibag'] = 1 if sent or sum(money[:3]) else 0
    mail_box(to).append(m)
    p = by_name(to)
    if p is not None and 'sess' in p and p['sess'] is not sess:
        p['sess'].send(push(11, -2, Out().byte(1)))
    if p is not None and 'sess' not in p:
        # a kept role writes back, so the sender's inbox shows the exchange
        s['next_mail'] += 1
        # ... and sends the attachments back with it
        back = dict(m, id=s['next_mail'], **{'from': to, 'frid': p['id'], 'title': '回信',
                                             'text': '%s：信已收到（%s）' % (to, text)})
        back.update(fgld=0, fslv=0, fcoe=0)
        mail_box(name).append(back)
    if to == GM:
        # the GM answers in the sender's inbox
        s['next_mail'] += 1
        mail_box(name).append({'id': s['next_mail'], 'from': GM, 'frid': 0, 'time': m['time'], 'read': 0,
                               'ibag': 0, 'title': 'GM回复', 'text': '您的留言已收到：' + text})
        return [Out(), push(11, -2, Out().byte(1))] + moved
    return [Out()] + moved


def mail_pack(sess, m):
    """The mail's attachments as a grup of sitm (index = position in the mail)."""
    out = Out().short(len(m.get('items', [])))
    for k, (c, i, num) in enumerate(m.get('items', [])):
        tag, rec = items.find(i)
        out.record('sitm', dict(index=k, id=i, type=tag, name=rec['name'], icon=rec['icon'], num=num,
                                cate='', pnum=0, item=rec))
    return out


def find_mail(sess, mid):
    box = mail_box(me(sess)[1])
    for m in box:
        if m['id'] == mid:
            return box, m
    return box, None


@on(11, 3)
def mail_delete(sess, cmd):
    box, m = find_mail(sess, cmd.int())
    if m:
        box.remove(m)
    return [Out()]


@on(11, 4)
def mail_take(sess, cmd):
    mid = cmd.int()
    box, m = find_mail(sess, mid)
    return [Out().int(mid)] + (take_attachments(sess, m) if m else [])


def take_attachments(sess, m):
    """Attachments go into the bag, the money into the purse; returns the pushes."""
    got = [items.add(sess, 0, c, i, num) for c, i, num in m.pop('items', [])]
    coins = m.get('gold', 0) * 10000 + m.get('slver', 0) * 100 + m.get('coper', 0)
    if coins:
        items.bag(sess)['coper'] += coins
        got.extend(items.coins_push(sess))
    for k in ('gold', 'slver', 'coper', 'fgld', 'fslv', 'fcoe', 'ibag'):
        m[k] = 0
    return [g for g in got if g is not None]


@on(11, 5)
def mail_return(sess, cmd):
    box, m = find_mail(sess, cmd.int())
    if m:
        box.remove(m)
        back = dict(m, **{'from': me(sess)[1], 'frid': me(sess)[0], 'read': 0, 'text': '[退信] ' + m.get('text', '')})
        mail_box(m['from']).append(back)
    return [Out()]


@on(11, 6)
def mail_read(sess, cmd):
    mid = cmd.int()
    box, m = find_mail(sess, mid)
    if m:
        m['read'] = 1
    return [Out().int(mid)]


@on(11, 7)
def mail_delete_all(sess, cmd):
    box = mail_box(me(sess)[1])
    box[:] = [m for m in box if m.get('ibag')]
    return [Out()]


@on(11, 8)
def mail_take_delete(sess, cmd):
    mid = cmd.int()
    box, m = find_mail(sess, mid)
    got = take_attachments(sess, m) if m else []
    if m:
        box.remove(m)
    return [Out()] + got


@on(2, 20)
def mailbox_open(sess, cmd):
    """pomo: the mailbox opens (role value port +1 through 2/-4), then the new-mail badge."""
    box = mail_box(me(sess)[1])
    if isinstance(sess.role, dict):
        sess.role['port'] = 1
    return [push(2, -4, Out().utf('port').int(1)),
            push(11, -2, Out().byte(1 if any(not m['read'] for m in box) else 0)),
            tip('邮箱已开通')]


# ---- nearby player --------------------------------------------------------------------------

@on(2, 5)
def look(sess, cmd):
    """int role id -> 517: lkrl record; a connected role's worn gear (equs), hand weapon types
    (leftt/rigtt) and its fighting or first pet (sp = 1, pinf, pski) come from its own items and pets."""
    pid = cmd.int()
    other = next((s for s in list(sessions.values()) if s.kind == 'game' and rid(s) == pid), None)
    if other is not None:
        me(other)
    p = S()['players'].get(pid) or {'id': pid, 'name': '玩家%d' % pid, 'grade': 1}
    fact = S()['member_of'].get(pid, '无')
    mast = S()['players'].get(S()['master'].get(pid), {}).get('name', '无')
    rec = {'id': p['id'], 'name': p['name'], 'sex': 'male', 'hair': '01', 'face': '01', 'cplx': '01',
           'job': p.get('job', ''), 'grade': p['grade'], 'fana': fact, 'mast': mast, 'sp': 0, 'equs': '无'}
    if other is not None:
        rec.update((k, other.role[k]) for k in ('sex', 'hair', 'face', 'cplx') if other.role.get(k))
        b = items.bag(other)
        worn = [(part, b['defs'][i]) for part in items.PARTS for (k, pt), i in b['equip'].items()
                if k == b['equip_set'] and pt == part]
        rec['equs'] = '<br/>'.join('%s %d级' % (d['name'], d['grade']) for _, d in worn) or '无'
        rec['leftt'] = next((d['type'] for part, d in worn if part == 'lhand'), '')
        rec['rigtt'] = next((d['type'] for part, d in worn if part == 'rhand'), '')
        pets = character.char(other)['pets']
        pet = next((x for x in pets if x['state'] == 'fight'), pets[0] if pets else None)
        if pet is not None:
            rec['sp'] = 1
            rec['pinf'] = '%s %d级<br/>生命 %d/%d<br/>法力 %d/%d<br/>力量 %d 敏捷 %d 体质 %d<br/>%s' % (
                pet['name'], pet['grade'], pet['hp'], pet['maxhp'], pet['mp'], pet['maxmp'], pet['strth'],
                pet['agil'], pet['habit'], pet.get('desc', ''))
            rec['pski'] = '<br/>'.join(pet[k]['name'] for k in ('skil', 'tbsl1', 'tbsl2', 'tbsl3') if pet.get(k)) or '无'
    return [Out().record('lkrl', rec)]


# ---- friends, blacklist, contacts ------------------------------------------------------------

def rel(kind, rid):
    return S()[kind].setdefault(rid, [])


def person_list(ids, offset):
    ps = [S()['players'][i] for i in ids if i in S()['players']]
    rows = page(ps, offset)
    out = Out().short(len(ps)).short(16).short(len(rows))
    for p in rows:
        out.int(p['id']).utf(p['name']).short(p['grade']).utf('在线' if online(p) else '')
    return out


@on(16, 8)
def friend_list(sess, cmd):
    return [person_list(rel('friends', me(sess)[0]), cmd.short())]


@on(16, 10)
def black_list(sess, cmd):
    return [person_list(rel('black', me(sess)[0]), cmd.short())]


def add_rel(sess, kind, pid):
    rid = me(sess)[0]
    if pid == rid or pid not in S()['players']:
        return '找不到该玩家'
    other = 'black' if kind == 'friends' else 'friends'
    if pid in rel(other, rid):
        rel(other, rid).remove(pid)
    if pid not in rel(kind, rid):
        rel(kind, rid).append(pid)
    return ('已将 %s 加为好友' if kind == 'friends' else '已将 %s 加入黑名单') % S()['players'][pid]['name']


def tip(text):
    return push(15, -1, Out().int(1).utf('systm').int(0).utf('系统').utf(text).utf(''))


@on(16, 1)
def friend_add(sess, cmd):
    return [tip(add_rel(sess, 'friends', cmd.int()))]


@on(16, 2)
def black_add(sess, cmd):
    return [tip(add_rel(sess, 'black', cmd.int()))]


@on(16, 27)
def friend_add_name(sess, cmd):
    p = by_name(cmd.utf())
    return [Out(), tip(add_rel(sess, 'friends', p['id']) if p else '找不到该玩家')]


@on(16, 28)
def black_add_name(sess, cmd):
    p = by_name(cmd.utf())
    return [Out(), tip(add_rel(sess, 'black', p['id']) if p else '找不到该玩家')]


@on(16, 9)
def friend_remove(sess, cmd):
    pid = cmd.int()
    lst = rel('friends', me(sess)[0])
    if pid in lst:
        lst.remove(pid)
    return [Out().int(pid)]


@on(16, 11)
def black_remove(sess, cmd):
    pid = cmd.int()
    lst = rel('black', me(sess)[0])
    if pid in lst:
        lst.remove(pid)
    return [Out().int(pid)]


@on(16, 22)
def contacts(sess, cmd):
    offset = cmd.int()
    rid = me(sess)[0]
    ps = [p for p in S()['players'].values() if p['id'] != rid]
    rows = page(ps, offset)
    out = Out().short(len(ps)).short(16).short(len(rows))
    for p in rows:
        out.int(p['id']).utf(p['name']).short(p['grade']).utf(p['job'])
    return [out]


# ---- team: no replies are read; the team shows through the 3/-4 (764) team push -----------

def kept_srle(o, i):
    return {'id': o[0], 'name': o[1], 'sex': 'male' if i % 2 == 0 else 'fmale', 'hair': '01', 'face': '01',
            'cplx': '01', 'job': o[3], 'grade': o[2], 'hp': 100, 'maxhp': 100, 'mp': 50, 'maxmp': 50}


def real(pid, sess=None):
    """The connection of another connected role pid (not sess), else None."""
    other = (S()['players'].get(pid) or {}).get('sess')
    return other if other is not None and other is not sess else None


def team_of(rid):
    """(leader id, members after the leader) of the team rid is in; alone: (rid, [])."""
    teams = S().setdefault('teams', {})
    for leader, team in teams.items():
        if rid in team:
            return leader, team
    return rid, teams.setdefault(rid, [])


def team_push(sess):
    """3/-4: every team on the map; the user's team first (leader first), the other kept players alone,
    then the teams of the other connected roles on the map. Each team lists only its members on the map
    (the client places each listed member's sprite): the user, the kept players beside it, the roles there."""
    import world
    rid = me(sess)[0]
    leader, team = team_of(rid)
    groups = [[leader] + team]
    groups += [[o[0]] for o in OTHERS[:2] if o[0] not in groups[0]]
    for other in world.others(sess):
        lead, members = team_of(me(other)[0])
        if all(lead != g[0] for g in groups):
            groups.append([lead] + members)
    here = [rid] + [o[0] for o in OTHERS[:2]] + [me(o)[0] for o in world.others(sess)]
    groups = [[pid for pid in g if pid in here] for g in groups]
    out = Out().byte(len(groups))
    for g in groups:
        out.byte(len(g))
        for pid in g:
            kept = [o[0] for o in OTHERS].index(pid) if pid in [o[0] for o in OTHERS] else -1
            role = sess.role if pid == rid else (S()['players'][pid].get('sess') or sess).role
            if kept >= 0:
                out.record('srle', kept_srle(OTHERS[kept], kept))
            else:
                out.record('srle', role if isinstance(role, dict) else {'id': pid, 'name': S()['players'][pid]['name']})
        out.byte(0).byte(0)
    return push(3, -4, out)


def team_ask(sess, pid, minor, title, text):
    """Asks the connected role pid with a server dialog (1/-5); its 同意 sends minor back with our id."""
    real(pid, sess).send(push(1, -5, Out().utf(title).utf(text % me(sess)[1]).short(2)
                              .utf('同意').utf('sendpt(0,16,%d)' % minor).utf('拒绝').utf('close').int(me(sess)[0])))
    S().setdefault('asked', {})[(me(sess)[0], pid)] = minor
    return [tip('已向 %s 发出请求' % S()['players'][pid]['name'])]


def join_team(sess, pid, text, leader_is_me=True):
    p = S()['players'].get(pid)
    if real(pid, sess) is not None:
        rid = me(sess)[0]
        leader, member = (rid, pid) if leader_is_me else (pid, rid)
        asked = S().setdefault('asked', {}).pop((pid, rid), None)
        if team_of(member) != (member, []):
            return [tip('%s 已在队伍中，不能再加入队伍' % S()['players'][member]['name'])]
        if asked is None:
            # first ask the other role: it accepts with the other command (invite <-> apply)
            return team_ask(sess, pid, 3 if leader_is_me else 4, '组队邀请' if leader_is_me else '入队申请',
                            '%s 邀请你加入队伍' if leader_is_me else '%s 申请加入你的队伍')
        team_of(leader)[1].append(member)
        real(pid, sess).send(tip('%s 与你组成了队伍' % me(sess)[1]), team_push(real(pid, sess)))
        return [tip('%s 与你组成了队伍' % p['name']), team_push(sess)]
    if not p or pid not in [o[0] for o in OTHERS] or not online(p):
        return [tip('找不到该玩家')]
    if team_of(pid) != (pid, []):
        return [tip('%s 已在队伍中，不能再加入队伍' % p['name'])]
    team = S().setdefault('teams', {}).setdefault(me(sess)[0], [])
    if pid not in team:
        team.append(pid)
    return [tip(text % p['name']), team_push(sess)]


@on(16, 3)
def team_apply(sess, cmd):
    return join_team(sess, cmd.int(), '%s 同意了你的入队申请', False)


@on(16, 4)
def team_invite(sess, cmd):
    return join_team(sess, cmd.int(), '%s 接受邀请加入了队伍')


@on(16, 5)
def team_leave(sess, cmd):
    pid = cmd.int()
    rid = me(sess)[0]
    leader, team = team_of(rid)
    others = [real(i, sess) for i in [leader] + team if real(i, sess) is not None]
    if pid == rid and leader != rid:
        team.remove(rid)
        text = '你已离开队伍'
    elif pid == rid:
        team[:] = []
        text = '你已离开队伍'
    elif pid in team:
        team.remove(pid)
        text = '%s 已离开队伍' % S()['players'][pid]['name']
    else:
        text = '该玩家不在队伍中'
    for other in others:
        other.send(tip('%s 离开了队伍' % me(sess)[1] if pid == rid else text), team_push(other))
    return [tip(text), team_push(sess)]


@on(16, 26)
def team_leader(sess, cmd):
    """int member id: the leader hands the team over; every connected member gets the team again."""
    pid = cmd.int()
    rid = me(sess)[0]
    leader, team = team_of(rid)
    p = S()['players'].get(pid)
    if leader != rid or pid not in team:
        return [tip('只有队长能把队长移交给队员')]
    teams = S()['teams']
    del teams[leader]
    teams[pid] = [rid] + [i for i in team if i != pid]
    for other in [real(i, sess) for i in teams[pid] + [pid] if real(i, sess) is not None]:
        other.send(tip('%s 成为了队长' % p['name']), team_push(other))
    return [tip('队长已移交给 %s' % p['name']), team_push(sess)]


# ---- master and apprentice -------------------------------------------------------------------

def master_name(rid):
    return S()['players'].get(S()['master'].get(rid), {}).get('name', '无')


def role_fields(sess):
    """Role record field mast: the master's name, 无 without one (离开师门 checks it)."""
    return {'mast': master_name(me(sess)[0])}


def mast_push(sess):
    return push(2, -1, Out().utf('mast').utf(master_name(me(sess)[0])))


@on(16, 15)
def ask_master(sess, cmd):
    pid = cmd.int()
    p = S()['players'].get(pid)
    if not p:
        return [tip('找不到该玩家')]
    S()['master'][me(sess)[0]] = pid
    return [tip('%s 已收你为徒' % p['name']), mast_push(sess)]


@on(16, 16)
def take_apprentice(sess, cmd):
    pid = cmd.int()
    p = S()['players'].get(pid)
    if not p:
        return [tip('找不到该玩家')]
    S()['master'][pid] = me(sess)[0]
    return [tip('已收 %s 为徒' % p['name'])]


@on(16, 17)
def leave_master(sess, cmd):
    S()['master'].pop(me(sess)[0], None)
    return [tip('你已离开师门'), mast_push(sess)]


@on(16, 18)
def expel_apprentice(sess, cmd):
    pid = cmd.int()
    if S()['master'].get(pid) == me(sess)[0]:
        del S()['master'][pid]
    return [Out()]


@on(16, 19)
def apprentice_list(sess, cmd):
    rid = me(sess)[0]
    ps = [S()['players'][a] for a, m in S()['master'].items() if m == rid and a in S()['players']]
    out = Out().byte(len(ps))
    for p in ps:
        out.int(p['id']).utf(p['name']).utf(p['job']).int(p['grade'])
    return [out]


# ---- rankings --------------------------------------------------------------------------------

@on(16, 12)
def ranking(sess, cmd):
    tag, offset = cmd.utf(), cmd.short()
    me(sess)
    key = {'grolt': 'grade', 'monlt': 'wealth', 'pklt': 'pk', 'lonlt': 'hours'}.get(tag)
    if tag == 'fatlt':
        rows = [(i + 1, n, '', f['points']) for i, (n, f) in enumerate(S()['factions'].items())]
    else:
        for p in S()['players'].values():
            if 'sess' in p:   # a connected role's wealth is the coins in its bag (copper value)
                p['wealth'] = items.bag(p['sess'])['coper']
        ps = sorted(S()['players'].values(), key=lambda p: -p.get(key or 'grade', 0))
        rows = [(p['id'], p['name'], p['job'], p.get(key or 'grade', 0)) for p in ps]
    part = page(rows, offset)
    out = Out().short(len(rows)).short(16).short(len(part))
    for r in part:
        out.int(r[0]).utf(r[1]).utf(r[2]).int(r[3])
    return [out]


# ---- events and rewards ----------------------------------------------------------------------

@on(16, 29)
def activities(sess, cmd):
    out = Out().short(len(ACTIVITIES))
    for a in ACTIVITIES:
        out.int(a[0]).utf(a[1]).utf(a[2])
    return [out]


@on(16, 30)
def activity(sess, cmd):
    aid = cmd.int()
    a = [x for x in ACTIVITIES if x[0] == aid]
    a = a[0] if a else (aid, '', '活动已结束', 0, [])
    out = Out().int(aid).utf(a[2]).short(len(a[4]))
    for t, v, _, _ in a[4]:
        out.utf(t).int(v)
    return [out]


@on(16, 31)
def activity_choice(sess, cmd):
    aid, value = cmd.int(), cmd.int()
    a = [x for x in ACTIVITIES if x[0] == aid]
    chosen = [c for c in (a[0][4] if a else []) if c[1] == value]
    done = S()['claimed'].setdefault(me(sess)[0], set())
    if not chosen:
        return [tip('%s：选择无效' % (a[0][1] if a else '活动'))]
    r = sess.role if isinstance(sess.role, dict) else {}
    if r.get('grade', 1) < a[0][3]:
        return [tip('%s：%s' % (a[0][1], a[0][2]))]
    if ('act', aid) in done:
        return [tip('%s：已经领取过了' % a[0][1])]
    done.add(('act', aid))
    return [tip('%s：%s' % (a[0][1], chosen[0][0]))] + grant(sess, chosen[0][2], chosen[0][3])


def grant(sess, what, n):
    """Pushes giving n of what: 'exp', a coin field (gold/slver/coper) or an item id into the bag."""
    if what == 'exp':
        r = sess.role if isinstance(sess.role, dict) else {}
        r['exp'] = r.get('exp', 0) + n
        return [push(2, -2, Out().int(1).utf('exp').int(r['exp']))]
    if what in dict(items.COINS):
        items.pay(sess, what, -n)
        return items.coins_push(sess)
    got = items.add(sess, 0, items.CATALOG[what][0], what, n)
    return [got] if got is not None else [tip('背包已满')]


@on(14, 16)
def rewards(sess, cmd):
    done = S()['claimed'].setdefault(me(sess)[0], set())
    out = Out().short(len(REWARDS))
    for r in REWARDS:
        out.int(r[0]).utf(r[1] + ('(已领取)' if r[0] in done else '')).utf(r[2]).byte(r[3])
    return [out]


@on(14, 17)
def reward_take(sess, cmd):
    rid = cmd.int()
    code = cmd.utf() if cmd.pos < len(cmd.payload) else ''
    done = S()['claimed'].setdefault(me(sess)[0], set())
    r = [x for x in REWARDS if x[0] == rid]
    if not r or rid in done:
        return [Out(), tip('奖励已领取或不存在')]
    if r[0][3] == 1 and code != '8888':
        return [Out(), tip('兑换码无效')]
    done.add(rid)
    return [Out(), tip('领取成功：' + r[0][2])] + grant(sess, *r[0][4])


# ---- faction ---------------------------------------------------------------------------------

RANKS = ['boss', 'vboss', 'elder', 'cock', 'memb']
TITLES = ['帮主', '副帮主', '长老', '堂主', '帮众']
EFFECTS = [(1, '帮派祝福', 100, '全帮成员经验加成10%，持续1小时'), (2, '帮派守护', 200, '全帮成员防御加成5%，持续1小时')]


def my_faction(sess):
    name = S()['member_of'].get(me(sess)[0])
    return name, S()['factions'].get(name)


def fa_push(pid, name, rank):
    """Role fields fana/faof (2/-1 = 511) of member pid: the faction menu, invites and the member
    options read them. Sent to pid's own connection when it is online; returns that connection."""
    p = S()['players'].get(pid) or {}
    sess = p.get('sess')
    if sess is None:
        return None
    if isinstance(sess.role, dict):
        sess.role.update({'fana': name, 'faof': rank})
    for f, v in (('fana', name), ('faof', rank)):
        sess.send(push(2, -1, Out().utf(f).utf(v)))
    return sess


def create_faction(sess, name):
    rid = me(sess)[0]
    if not name or name in S()['factions'] or rid in S()['member_of']:
        return '帮派名已存在或你已在帮派中'
    S()['factions'][name] = {'boss': rid, 'members': {rid: 'boss'}, 'titles': list(TITLES), 'points': 500}
    S()['member_of'][rid] = name
    fa_push(rid, name, 'boss')
    return '帮派 %s 创建成功' % name


@on(12, 1)
def faction_create(sess, cmd):
    return [Out(), tip(create_faction(sess, cmd.utf()))]


@on(12, 19)
def faction_name_form(sess, cmd):
    return [Out().utf('创建帮派需要等级10级、金币100。请输入帮派名称（最多8个字）。')]


@on(12, 20)
def faction_name(sess, cmd):
    return [Out(), tip(create_faction(sess, cmd.utf()))]


@on(12, 3)
def faction_members(sess, cmd):
    key, offset = cmd.utf(), cmd.short()
    name, f = my_faction(sess)
    ms = list((f or {'members': {}})['members'].items())
    if key == 'online':
        ms.sort(key=lambda kv: not online(S()['players'][kv[0]]))
    elif key in ('lev', 'grade'):
        ms.sort(key=lambda kv: -S()['players'][kv[0]]['grade'])
    else:
        ms.sort(key=lambda kv: RANKS.index(kv[1]))
    rows = page(ms, offset)
    out = Out().short(len(ms)).short(16).short(len(rows))
    for pid, rank in rows:
        p = S()['players'][pid]
        out.int(pid).utf(p['name']).short(p['grade']).utf(p['job']).utf(rank)
        out.utf(f['titles'][RANKS.index(rank)]).utf('在线' if online(p) else '')
    return [out]


@on(12, 8)   # promote
@on(12, 9)   # demote
def set_rank(sess, cmd):
    pid, rank = cmd.int(), cmd.utf()
    name, f = my_faction(sess)
    if f and pid in f['members'] and rank in RANKS:
        if rank == 'boss':
            f['members'][me(sess)[0]] = 'vboss'
            f['boss'] = pid
            fa_push(me(sess)[0], name, 'vboss')
        f['members'][pid] = rank
        fa_push(pid, name, rank)
    return [Out()]


@on(12, 7)
def faction_kick_or_leave(sess, cmd):
    pid = cmd.int()
    name, f = my_faction(sess)
    if f and pid in f['members'] and f['members'][pid] != 'boss':
        del f['members'][pid]
        S()['member_of'].pop(pid, None)
        fa_push(pid, '', '')
        if pid == me(sess)[0]:
            return [Out(), tip('你已离开帮派 %s' % name)]
    elif f is None:
        return [Out(), tip('你不在帮派中')]
    return [Out()]


@on(12, 2)
def faction_disband(sess, cmd):
    name, f = my_faction(sess)
    if f and f['boss'] != me(sess)[0]:
        return [tip('只有帮主才能解散帮派')]
    if f:
        for pid in f['members']:
            S()['member_of'].pop(pid, None)
            other = fa_push(pid, '', '')
            if other is not None and other is not sess:
                other.send(tip('帮主解散了帮派 %s' % name))
        del S()['factions'][name]
    return [tip('帮派已解散' if f else '你不在帮派中')]


@on(12, 4)
def faction_invite(sess, cmd):
    pid = cmd.int()
    name, f = my_faction(sess)
    p = S()['players'].get(pid)
    if f and p and pid not in S()['member_of']:
        f['members'][pid] = 'memb'
        S()['member_of'][pid] = name
        other = fa_push(pid, name, 'memb')
        if other is not None:
            other.send(tip('%s 邀请你加入了帮派 %s' % (me(sess)[1], name)))
        return [tip('%s 加入了帮派' % p['name'])]
    return [tip('无法邀请该玩家')]


STATION = 2   # the stand-in map that serves as every faction's station


@on(12, 10)
def faction_station(sess, cmd):
    """Enter the station: a member lands on the station map (3/-13, 3/-1 ...); others get a notice."""
    import world
    name, f = my_faction(sess)
    if f is None:
        return [tip('你还没有加入帮派')]
    return [tip('进入%s帮驻地' % name)] + world.enter_map(sess, STATION, *world.MAPS[STATION]['start'])


@on(12, 17)
def faction_titles(sess, cmd):
    name, f = my_faction(sess)
    out = Out()
    for r, t in zip(RANKS, f['titles'] if f else TITLES):
        out.utf(r).utf(t)
    return [out]


@on(12, 18)
def faction_set_titles(sess, cmd):
    name, f = my_faction(sess)
    for _ in range(5):
        r, t = cmd.utf(), cmd.utf()
        if f and r in RANKS:
            f['titles'][RANKS.index(r)] = t
    return [Out()]


@on(12, 21)
def faction_info(sess, cmd):
    pid = cmd.int()
    p = S()['players'].get(pid)
    return [Out().utf('%s %d级 %s' % (p['name'], p['grade'], p['job']) if p else '无此成员')]


@on(12, 14)
def faction_effects(sess, cmd):
    name, f = my_faction(sess)
    out = Out().short(len(EFFECTS))
    for e in EFFECTS:
        out.int(e[0]).utf(e[1]).int(e[2]).utf(e[3])
    return [out]


@on(12, 15)
def faction_effect_buy(sess, cmd):
    eid = cmd.int()
    name, f = my_faction(sess)
    e = [x for x in EFFECTS if x[0] == eid]
    if not f or not e or f['points'] < e[0][2]:
        return [Out(), tip('帮贡不足或你不在帮派中')]
    f['points'] -= e[0][2]
    return [Out(), tip('已购买 %s，帮贡剩余 %d' % (e[0][1], f['points']))]


# ---- kept players standing next to the user on every map (the nearby list takes players within 3 tiles) ----

def near_players(sess, map_id):
    try:
        import world
        pos = world.position(sess)
    except Exception as e:
        log('social: no position', e)
        return []
    me(sess)    # the entering role is known by id and connection (private lines, mail, invites)
    out = Out().byte(2)
    for i, o in enumerate(OTHERS[:2]):
        out.record('srle', {'id': o[0], 'name': o[1], 'sex': 'male' if i == 0 else 'fmale', 'hair': '01',
                            'face': '01', 'cplx': '01', 'job': o[3], 'grade': o[2], 'hp': 100, 'maxhp': 100,
                            'mp': 50, 'maxmp': 50})
        out.short(pos[1] + 1 + i).short(pos[2] - 1)   # a row above the role: off the walk to 村长/野兔
    # 3/-16 (752) lists the teams on the map by id: only this puts the known players (779) on the board
    for other in world.others(sess):
        # a role already here learns of the new one (its client asks 3/11 for the unknown id)
        other.send(map_teams(other))
    return [push(3, 11, out), map_teams(sess)]


def map_teams(sess, paths=None):
    """3/-16: the kept players and the other connected roles on the session's map, one team each (never
    the session's own role: the client would take it as its own team and drop its walk). paths: role id
    -> pixel points that role walked (sent when it moved, 3/10), the others stand still (no points)."""
    import world
    ids = [o[0] for o in OTHERS[:2]] + [rid(s) for s in world.others(sess)]
    teams = Out().byte(len(ids))
    for i in ids:
        pts = (paths or {}).get(i, [])
        teams.int(i).byte(1).int(i).byte(len(pts))
        for x, y in pts:
            teams.short(x).short(y)
        teams.byte(0)
    return push(3, -16, teams)


state.setdefault('enter_map_hooks', []).append(near_players)


# ---- the village head (NPC 101) also offers the social NPC entries: faction, effects, mail, contacts ----

def npc_social_options(sess, npc_id):
    if npc_id != 101:
        return []
    return [(2001, '创建帮派', 'cjbp', ''), (2002, '帮派命名', 'facm', ''), (2003, '帮派效果', 'facef', ''),
            (2004, '寄信', 'smail', ''), (2005, '收信', 'gmail', ''), (2006, '交友', 'hjs', '')]


state.setdefault('npc_option_hooks', []).append(npc_social_options)
