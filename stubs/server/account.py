"""Account area of the stand-in: register, log in, quick and free play, change
password, server areas and lines, the role list (create, delete, enter), naming a free-play avatar,
binding the account or a phone, switching line, logging out and getting unstuck.

Kept in state['accounts'] (name -> account): uid, password, phone, free (guest account not yet
bound), roles (list of role dicts) and last (area, line, role id of the last game entered), so a
registered account logs in again, a created role is in the next list and a deleted one is gone.
"""

import importlib

import core
import resource   # the stand-in's resource.py (res_state, proxy_push), not the standard library one
from core import Out, on, push, sessions, state

AREAS = [{'id': 1, 'name': '一区 青云'}, {'id': 2, 'name': '二区 紫霞'}]
LINES = {1: [{'id': 1, 'name': '一线'}, {'id': 2, 'name': '二线'}], 2: [{'id': 1, 'name': '一线'}]}
SLOTS = 3            # role slots of a registered account (rllt); a free account has one (frlt)

state.setdefault('areas', AREAS)


def accounts():
    return state.setdefault('accounts', {})


def new_uid():
    state['next_uid'] = state.get('next_uid', 10000) + 1
    return state['next_uid']


def new_role_id():
    state['next_role'] = state.get('next_role', 100) + 1
    return state['next_role']


def module(name):
    """Another area's module (items, character, world), or None while it is not there."""
    try:
        return importlib.import_module(name)
    except ImportError:
        return None


def dialog(title, message):
    """Kind -100 reply: the client's own failure dialog (GameMain.handles)."""
    return Out(kind=-100).utf(title).utf(message).short(0)


def area_push():
    out = Out().short(len(AREAS))
    for a in AREAS:
        out.record('area', a)
    return push(1, 5, out)


def line_name(area, line):
    for l in LINES.get(area, []):
        if l['id'] == line:
            return l['name']
    return '%d线' % line


def area_name(area):
    for a in AREAS:
        if a['id'] == area:
            return a['name']
    return '%d区' % area


def check(user, password):
    acc = accounts().get(user)
    if acc is None:
        return None, dialog('登录失败', '帐号%s不存在，请先注册。' % user)
    if acc['pass'] != password:
        return None, dialog('登录失败', '密码错误，请重新输入。')
    return acc, None


def make_account(user, password, phone='', free=False):
    acc = {'uid': new_uid(), 'name': user, 'pass': password, 'phone': phone, 'free': free,
           'roles': [], 'last': None}
    accounts()[user] = acc
    return acc


def make_role(acc, sex, name, hair, skin):
    role = {'id': new_role_id(), 'name': name, 'sex': sex, 'hair': hair, 'face': '01',
            'cplx': skin, 'job': '学徒', 'grade': 1, 'exp': 0, 'mxexp': 100,
            'gold': 0, 'slver': 10, 'coper': 500, 'named': not acc['free']}
    acc['roles'].append(role)
    return role


# ---- 3 register / log in / quick / free / password (login connection, HTTP)

@on(1, 3)
def register(sess, cmd):
    user, password, phone, info = cmd.utf(), cmd.utf(), cmd.utf(), cmd.utf()
    if user in accounts():
        return Out(kind=-5).utf('该帐号已被注册，请换一个帐号。').utf(user)
    acc = make_account(user, password, phone)
    sess.account = user
    return [resource.proxy_push(), Out().int(acc['uid']).byte(resource.res_state(info)), area_push()]


@on(1, 4)
def login(sess, cmd):
    acc, error = check(cmd.utf(), cmd.utf())
    if error:
        return error
    sess.account = acc['name']
    res = resource.res_state(cmd.utf())
    return [resource.proxy_push(), Out().int(acc['uid']).byte(0).byte(res), area_push()]


@on(1, 7)
def quick(sess, cmd):
    user, password, info = cmd.utf(), cmd.utf(), cmd.utf()
    if user not in accounts():
        # The stand-in keeps its data in memory only: credentials the phone saved against an
        # earlier run of it get their account back (without roles).
        make_account(user, password)
    acc, error = check(user, password)
    if error:
        return error
    sess.account = acc['name']
    return enter_again(acc, Out().byte(1 if last_role(acc) else 0).int(acc['uid']), resource.res_state(info))


def last_role(acc):
    last = acc.get('last')
    if last and any(r['id'] == last[2] for r in acc['roles']):
        return last
    return None


def enter_again(acc, out, res):
    """263/264 tail: where the account played last, so the client goes straight into the game."""
    last = last_role(acc)
    if last:
        area, line, rid = last
        out.int(area).utf(area_name(area)).int(line).utf(line_name(area, line)).int(rid)
        return [resource.proxy_push(), out.byte(0).byte(res)]
    return [resource.proxy_push(), out.byte(0).byte(res), area_push()]


@on(1, 8)
def free(sess, cmd):
    n = state.get('next_uid', 10000) + 1
    acc = make_account('游客%d' % n, '%06d' % (n * 7919 % 1000000), free=True)
    role = make_role(acc, 'fmale', '游客%d' % n, '01', '01')
    acc['last'] = (1, 1, role['id'])
    sess.account = acc['name']
    return [resource.proxy_push(), Out().int(acc['uid']).utf(acc['name']).utf(acc['pass']).byte(1).int(1)
            .utf(area_name(1)).int(1).utf(line_name(1, 1)).int(role['id']).byte(resource.res_state(cmd.utf()))]


@on(1, 11)
def change_password(sess, cmd):
    acc, error = check(cmd.utf(), cmd.utf())
    if error:
        return error
    acc['pass'] = cmd.utf()
    return Out()


@on(1, 14)
def bind_account(sess, cmd):
    old_user, old_pass, user, password, phone = cmd.utf(), cmd.utf(), cmd.utf(), cmd.utf(), cmd.utf()
    acc = accounts().get(old_user)
    if acc is None or acc['pass'] != old_pass:
        return Out(kind=-5).utf('原帐号验证失败。').utf(old_user)
    if user != old_user and user in accounts():
        return Out(kind=-5).utf('该帐号已被注册，请换一个帐号。').utf(user)
    del accounts()[old_user]
    acc.update({'name': user, 'pass': password, 'phone': phone or acc['phone'], 'free': False})
    accounts()[user] = acc
    return Out().utf(user).utf(password)


# ---- 4 areas and lines

@on(1, 6)
def lines(sess, cmd):
    area = cmd.int()
    out = Out().short(len(LINES.get(area, [])))
    for l in LINES.get(area, []):
        out.record('line', l)
    return out


# ---- 5 roles (game socket)

def game_account(sess, cmd, key=None):
    """The account of a game socket: from the login session key the client sends, else its uid."""
    if sess.account is None:
        login = sessions.get(key) if key is not None else None
        if login is not None and login.account:
            sess.account = login.account
        else:
            for acc in accounts().values():
                if acc['uid'] == cmd.arg1:
                    sess.account = acc['name']
    acc = accounts().get(sess.account)
    if acc is not None:
        for other in list(sessions.values()):
            if other is not sess and other.kind == 'game' and other.account == acc['name']:
                other.send(push(1, -3, Out().utf('您的帐号已在别处登录。')))
                other.account = None
                logout(other, None)   # the kicked session leaves the map and no longer holds the role
    return acc


def find_role(sess, cmd):
    """A game socket opened again in game (bind 270, line switch) carries the role id in arg1."""
    if sess.kind != 'game' or sess.role is not None or cmd.arg1 <= 0:
        return
    for acc in accounts().values():
        for r in acc['roles']:
            if r['id'] == cmd.arg1:
                sess.account = acc['name']
                take_role(sess, r)


core.before.append(find_role)


def take_role(sess, role):
    """sess plays role: another session holding it no longer does (its close then sends nothing for it)."""
    for other in list(sessions.values()):
        if other is not sess and core.rid(other) == role['id']:
            other.role = None
    sess.role = role
    social = module('social')
    if social is not None:
        social.me(sess)   # pushes for the role (invites, private lines) reach this session


def session_key(cmd):
    """The key is an int in GameMain's requests and text in MenuHandler's."""
    rest = cmd.rest()
    if len(rest) == 4:
        return int.from_bytes(rest, 'big', signed=True)
    try:
        return int(rest[2:].decode())
    except ValueError:
        return None


def role_list(acc):
    total = 1 if acc['free'] else SLOTS
    out = Out().short(total).short(len(acc['roles']))
    for r in acc['roles']:
        out.record('srle', r)
    return out


@on(2, 1)
def roles(sess, cmd):
    acc = game_account(sess, cmd, session_key(cmd))
    if acc is None:
        return dialog('提示', '请先登录。')
    return role_list(acc)


@on(2, 2)
def create_role(sess, cmd):
    acc = accounts().get(sess.account)
    sex, name, hair, skin = cmd.utf(), cmd.utf(), cmd.utf(), cmd.utf()
    if acc is None:
        return dialog('提示', '请先登录。')
    if any(r['name'] == name for a in accounts().values() for r in a['roles']):
        return dialog('创建失败', '角色名%s已被使用。' % name)
    if len(acc['roles']) >= SLOTS:
        return dialog('创建失败', '角色已满。')
    make_role(acc, sex, name, hair, skin)
    return [Out(), push(2, 3)]


@on(2, 3)
def delete_role(sess, cmd):
    acc = accounts().get(sess.account)
    rid = cmd.int()
    if acc is not None:
        acc['roles'] = [r for r in acc['roles'] if r['id'] != rid]
    return Out()


@on(2, 4)
def enter(sess, cmd):
    rid = cmd.int()
    cmd.utf()
    acc = game_account(sess, cmd, session_key(cmd))
    role = next((r for r in (acc or {}).get('roles', []) if r['id'] == rid), None)
    if role is None:
        return dialog('提示', '角色不存在。')
    take_role(sess, role)
    acc['last'] = (sess.area or 1, sess.line or 1, rid)
    values = dict(role)
    items = module('items')
    if items is not None and hasattr(items, 'money'):
        values.update(items.money(sess))
    for name in ('character', 'items', 'tasks', 'social'):
        m = module(name)
        if m is not None and hasattr(m, 'role_fields'):
            values.update(m.role_fields(sess))
    character = module('character')
    out = Out().byte(1 if acc['free'] else 0).byte(0 if role['named'] else 1).record('role', values)
    if items is not None:
        items.write_packs(out, sess)
    else:
        out.short(0).short(0)
    out = [out]
    world = module('world')
    if world is not None:
        out += world.enter_map(sess)
    if character is not None:
        out += character.login_pushes(sess)
    return out


@on(2, 18)
def name_avatar(sess, cmd):
    sex, name, hair, skin = cmd.utf(), cmd.utf(), cmd.utf(), cmd.utf()
    role = sess.role
    if role is None:
        return dialog('提示', '请先选择角色。')
    if any(r['name'] == name and r is not role for a in accounts().values() for r in a['roles']):
        return dialog('命名失败', '角色名%s已被使用。' % name)
    role.update({'sex': sex, 'name': name, 'hair': hair, 'cplx': skin, 'named': True})
    return Out().utf(sex).utf(name).utf(hair).utf(skin)


# ---- 6 bind phone, 7 switch line, 8 log out / unstuck

@on(2, 25)
def bind_phone(sess, cmd):
    phone = cmd.utf()
    acc = accounts().get(sess.account)
    if acc is None or not phone.isdigit():
        return dialog('绑定失败', '手机号%s无效。' % phone)
    acc['phone'] = phone
    return Out()


@on(2, 24)
def switch_line(sess, cmd):
    cmd.byte()
    rid = cmd.int()
    acc = accounts().get(sess.account)
    if acc is not None and acc.get('last'):
        acc['last'] = (sess.area or 1, sess.line or 1, rid)
    return Out().args(rid, sess.key)


@on(2, 14)
def logout(sess, cmd):
    for fn in core.on_disconnect:   # a logout leaves as a closed connection does
        fn(sess)
    sess.role = None
    return Out()


@on(2, 22)
def unstuck(sess, cmd):
    world = module('world')
    if world is None or sess.role is None:
        return None
    first = world.MAPS[min(world.MAPS)]
    return world.enter_map(sess, first['id'], *first['start'])
