"""Stand-in for the game server's in-game settings flags, server prompts, notices and questions.

2/21 (byte tere, byte lere, byte fare): the role's three server flags; kept per role and answered
    with a kind -100 notice (GameMain -> info page) that lists what is now stored.
Every map entry: 2/-15 (497) the stored flags (byte tere, byte lere, byte fare).
First map entry of a game session (world.py enter_map hook):
    1/-7 (249) marquee: int count, int period ms, UTF text (counts the role's entries and right answers);
        shown 3 times 12 s apart, longer than one pass of the banner, so no copy queues behind another;
    2/-16 (496) queued map prompts, each UTF cmd, UTF tag, UTF label, then
        gfrm: UTF forwarded command ("goset,sset" opens the settings),
        else (gpuh): UTF title, UTF message, short n x (UTF label, UTF action), int len, len bytes;
    the question prompt carries the question id as payload and its buttons are sendpt(0,14,21+k):
    the client sends command 14/(21+k) with that payload back.
14/21..23 (int question id): answer k of that question; replies with push 1/-5 (251): the result
    and, while questions remain, a button for the next one (sendpt with the next payload); after the
    last one, push 14/-7 (3577): a chained survey, n x (int id, UTF text, short k x UTF label).
14/19 (short n x (int id, UTF label)): the survey answers, kept; replied with a -100 notice.
"""

from core import Out, on, push, rid, state

M = state.setdefault('menu', {})

QUESTIONS = [
    ('新手问答 1', '打开游戏菜单用哪个键？', ['左软键', '右软键', '数字键5'], 0),
    ('新手问答 2', '在哪里可以关闭小地图？', ['系统-设置', '社交-聊天', '宝典'], 0),
    ('新手问答 3', '解卡死在哪个菜单里？', ['个人', '系统', '地图'], 1),
]
SURVEY = [
    (301, '您最喜欢的玩法是？', ['打怪升级', '宠物养成', '帮派活动']),
    (302, '您每天的游戏时间？', ['1小时以内', '1-3小时', '3小时以上']),
]


def role_state(sess):
    return M.setdefault(rid(sess), {'flags': [1, 1, 1], 'entries': 0, 'next': 0, 'right': 0, 'survey': {}})


def notice(title, text):
    return Out(kind=-100).utf(title).utf(text).short(0)


def question_prompt(i, kind_out):
    """Title, message, buttons and payload of question i (the 251 / 496-gpuh body)."""
    title, text, answers, _ = QUESTIONS[i]
    kind_out.utf(title).utf(text).short(len(answers))
    for k, a in enumerate(answers):
        kind_out.utf(a).utf('sendpt(0,14,%d)' % (21 + k))
    return kind_out


@on(2, 21)
def server_flags(sess, cmd):
    st = role_state(sess)
    st['flags'] = [cmd.byte(), cmd.byte(), cmd.byte()]
    words = ['%s %s' % (n, '开启' if v else '关闭') for n, v in zip(('组队请求', '拜师请求', '帮派邀请'), st['flags'])]
    return notice('服务器设置', '已保存: ' + ', '.join(words))


def answer(sess, cmd, k):
    st = role_state(sess)
    qid = cmd.int()
    if qid != st['next'] or qid >= len(QUESTIONS):
        return push(1, -5, Out().utf('答题').utf('这道题已经答过了。').short(0))
    right = QUESTIONS[qid][3] == k
    st['right'] += 1 if right else 0
    st['next'] = qid + 1
    text = ('回答正确！' if right else '回答错误，正确答案是：' + QUESTIONS[qid][2][QUESTIONS[qid][3]]) \
        + ' 已答对 %d/%d 题。' % (st['right'], len(QUESTIONS))
    if st['next'] < len(QUESTIONS):
        body = Out().utf('答题结果').utf(text).short(2).utf('下一题').utf('sendpt(0,14,24)').utf('关闭').utf('close')
        return push(1, -5, body.int(st['next']))
    survey = Out().short(len(SURVEY))
    for sid, q, labels in SURVEY:
        survey.int(sid).utf(q).short(len(labels))
        for label in labels:
            survey.utf(label)
    return [push(1, -5, Out().utf('答题结果').utf(text + ' 答题结束，请完成调查。').short(0)), push(14, -7, survey)]


@on(14, 21)
def answer0(sess, cmd):
    return answer(sess, cmd, 0)


@on(14, 22)
def answer1(sess, cmd):
    return answer(sess, cmd, 1)


@on(14, 23)
def answer2(sess, cmd):
    return answer(sess, cmd, 2)


@on(14, 24)
def next_question(sess, cmd):
    i = cmd.int()
    st = role_state(sess)
    if i != st['next'] or i >= len(QUESTIONS):
        return push(1, -5, Out().utf('答题').utf('没有新的题目。').short(0))
    return push(1, -5, question_prompt(i, Out()).int(i))


@on(14, 19)
def survey_answers(sess, cmd):
    st = role_state(sess)
    n = cmd.short()
    for _ in range(n):
        sid = cmd.int()
        st['survey'][sid] = cmd.utf()
    lines = ['%d: %s' % (sid, st['survey'][sid]) for sid in sorted(st['survey'])]
    return notice('调查', '感谢参与！您的选择 ' + '; '.join(lines))


def on_enter_map(sess, map_id):
    st = role_state(sess)
    flags = push(2, -15, Out().byte(st['flags'][0]).byte(st['flags'][1]).byte(st['flags'][2]))
    if sess.data.get('menu_prompted'):
        return [flags]
    sess.data['menu_prompted'] = True
    st['entries'] += 1
    text = '欢迎第%d次进入游戏！答对%d题，菜单-系统-设置可调整显示。' % (st['entries'], st['right'])
    items = [flags, push(1, -7, Out().int(3).int(12000).utf(text))]
    prompts = Out().short(2)
    prompts.utf('gfrm').utf('pset%d' % st['entries']).utf('游戏设置').utf('goset,sset')
    if st['next'] < len(QUESTIONS):
        prompts.utf('gpuh').utf('qst%d' % st['entries']).utf('系统问答')
        question_prompt(st['next'], prompts)
        prompts.int(4).int(st['next'])
    else:
        prompts.buf[0:2] = b'\x00\x01'
    items.append(push(2, -16, prompts))
    return items


state.setdefault('enter_map_hooks', []).append(on_enter_map)
