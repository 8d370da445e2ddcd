"""Character area of the stand-in: own stats, skills and talents, skill stones, hotkeys,
life skills and crafting, pets and the pet warehouse, the pet handbook, status effects,
achievements, titles and reputation.

Each role's character data lives in state["char"][role id] (made on first use from the tables
below); what the user does (learn a talent, assign a key, feed or rename a pet, claim an
achievement, remove an effect...) changes it, and later replies are built from it.

For the role record (516, built by the account module) this module offers:
    role_fields(sess) -> {"plnm", "pets", "lsnm", "lives", "skils", stats...} to merge into the
                         "role" dict (grup fields are ready-made Out values: s2 count + records)
    login_pushes(sess) -> pushes to send after 516 (hotkey bindings 2/-13 = (499))
"""

import copy

import core
import items
from core import on, Out, push, state

STATS = ["hp", "maxhp", "mp", "maxmp", "vim", "mxvim", "strth", "agil", "habit", "gest", "luck",
         "miatt", "maatt", "def", "atpow", "power", "fastn", "rblow"]   # MenuHandler.statNames

BASE_STATS = {"hp": 180, "maxhp": 220, "mp": 60, "maxmp": 90, "vim": 50, "mxvim": 100,
              "strth": 12, "agil": 9, "habit": 11, "gest": 7, "luck": 5, "miatt": 20,
              "maatt": 28, "def": 15, "atpow": 10, "power": 8, "fastn": 6, "rblow": 3}

SKILLS = [
    {"id": 101, "name": "重击", "type": "jcgj", "lever": 1, "grade": 1, "mpuse": 5, "bound": "monor",
     "sys": "wugong", "icon": "ui_sk", "desc": "对单个敌人造成物理伤害", "useob": "enemy", "demg": 10,
     "demgp": 120},
    {"id": 102, "name": "疗伤", "type": "zl", "lever": 1, "grade": 1, "mpuse": 10, "bound": "monor",
     "sys": "wugong", "icon": "ui_sk", "desc": "恢复自身生命40点", "useob": "self", "demg": 40},
    {"id": 103, "name": "铁骨", "type": "bdjn", "lever": 1, "grade": 5, "mpuse": 0, "bound": "monor",
     "sys": "wugong", "icon": "ui_sk", "desc": "被动提高防御"},
]

# talent pages (6/5): two pages of tale cells; "other" cells are learned in place, the rest pick a
# class branch (tran). currn/curra: learned/maximum level.
TALENTS = [
    ("基础天赋", [
        {"id": 201, "name": "强身", "type": "other", "wheta": "", "werex": 0, "werey": 0, "fron": -1,
         "currn": 0, "curra": 3, "icon": "ui_sk", "desc": "提高生命上限", "desc1": "每级生命上限+20"},
        {"id": 202, "name": "凝神", "type": "other", "wheta": "", "werex": 1, "werey": 0, "fron": -1,
         "currn": 0, "curra": 3, "icon": "ui_sk", "desc": "提高法力上限", "desc1": "每级法力上限+10"},
        {"id": 203, "name": "武士之道", "type": "weapon", "job": "武士", "wheta": "", "werex": 0, "werey": 1,
         "fron": 201, "currn": 0, "curra": 1, "icon": "ui_sk", "desc": "转为武士", "desc1": ""},
    ]),
    ("进阶天赋", [
        {"id": 211, "name": "破甲", "type": "other", "wheta": "", "werex": 0, "werey": 0, "fron": -1,
         "currn": 0, "curra": 2, "icon": "ui_sk", "desc": "攻击无视部分防御", "desc1": ""},
        {"id": 212, "name": "天生", "type": "other", "wheta": "xttf", "werex": 1, "werey": 0,
         "fron": -1, "currn": 1, "curra": 1, "icon": "ui_sk", "desc": "与生俱来的天赋", "desc1": ""},
    ]),
]

LIFE_CATALOG = [   # NPC life-skill trainer (6/11)
    {"id": 301, "name": "锻造", "icon": "lv_301", "uprop": "锻造锤", "adept": 0, "admax": 100,
     "lname": "学徒铁匠", "desc": "打造武器与防具"},
    {"id": 302, "name": "炼药", "icon": "lv_302", "uprop": "", "adept": 0, "admax": 100,
     "lname": "学徒药师", "desc": "炼制药品"},
    {"id": 303, "name": "采药", "icon": "lv_303", "uprop": "", "adept": 0, "admax": 100,
     "lname": "学徒药农", "desc": "在采药点采集草药"},
    {"id": 304, "name": "采矿", "icon": "lv_304", "uprop": "", "adept": 0, "admax": 100,
     "lname": "学徒矿工", "desc": "在采矿点采集矿石"},
]

RECIPES = {   # life skill id -> [(category id, category name, [fmla...])]; make: the bag item made,
    # mats: the bag items it takes (tag, id, count); a recipe without them can't be made yet
    301: [("wq", "武器", [
        {"id": 401, "name": "铁剑", "icon": "it_401", "rlev": 1, "llev": 0, "mnum": 1, "desc": "普通铁剑",
         "make": ("equp", 2001), "mats": [("prop", 1007, 2)]},
        {"id": 402, "name": "钢刀", "icon": "it_402", "rlev": 10, "llev": 30, "mnum": 1, "desc": "锋利钢刀"},
        {"id": 403, "name": "铜锤", "icon": "it_403", "rlev": 5, "llev": 10, "mnum": 1, "desc": "沉重铜锤"},
    ]), ("fj", "防具", [
        {"id": 411, "name": "皮甲", "icon": "it_411", "rlev": 1, "llev": 0, "mnum": 1, "desc": "轻便皮甲"},
    ])],
    302: [("yp", "药品", [
        {"id": 421, "name": "金创药", "icon": "it_421", "rlev": 1, "llev": 0, "mnum": 2, "desc": "恢复生命"},
        {"id": 422, "name": "回神丹", "icon": "it_422", "rlev": 1, "llev": 0, "mnum": 2, "desc": "恢复法力"},
    ])],
}

PETS = [
    {"id": 501, "name": "小火狐", "icon": "pt_501", "grade": 5, "sgra": 2, "state": "rest", "bind": 0,
     "exp": 30, "mxexp": 200, "hp": 90, "maxhp": 90, "mp": 30, "maxmp": 30, "strth": 8, "agil": 10,
     "habit": 7, "gest": 6, "luck": 4, "miatt": 12, "maatt": 18, "def": 6, "dodge": 200, "rblow": 300,
     "power": 10, "fastn": 4, "point": 5, "loyal": 80, "happy": 80, "s0": 1,
     "skil": {"id": 601, "name": "火球", "type": "ycgj", "lever": 1, "sys": "pslat", "mpuse": 6,
              "bound": "monor", "useob": "enemy", "demg": 10, "demgp": 120,
              "icon": "ui_sk", "desc": "喷出火球"}, "desc": "活泼的火狐", "amt": "mt_mon.anmt"},
]

WAREHOUSE = [
    {"id": 511, "name": "石龟", "icon": "pt_511", "grade": 3, "sgra": 1, "state": "rest", "bind": 0,
     "exp": 5, "mxexp": 100, "hp": 120, "maxhp": 120, "mp": 10, "maxmp": 10, "strth": 5, "agil": 3,
     "habit": 12, "gest": 4, "luck": 3, "miatt": 8, "maatt": 12, "def": 14, "dodge": 50, "rblow": 100,
     "power": 5, "fastn": 2, "point": 0, "loyal": 60, "happy": 60, "desc": "慢吞吞的石龟", "amt": "mt_mon.anmt"},
]

PET_BOOK = [   # 19/1, 19/2 (pett): known = the role has met it
    {"id": 701, "name": "小火狐", "icon": "pt_501", "grade": 1, "hp": 12, "mp": 5, "gmap": "青木林",
     "desc": "出没于林间的火狐", "value": 1},
    {"id": 702, "name": "石龟", "icon": "pt_511", "grade": 1, "hp": 18, "mp": 2, "gmap": "东海岸",
     "desc": "行动缓慢但很结实", "value": 1},
    {"id": 703, "name": "雷鹰", "icon": "pt_703", "grade": 20, "hp": 10, "mp": 10, "gmap": "雷鸣峰",
     "desc": "盘旋于高峰", "value": 3},
]

EFFECTS_ROLE = [
    {"id": 801, "name": "力量祝福", "value": "力量+5", "effall": "持续30分钟", "effdes": "增加力量",
     "type": "role"},
    {"id": 802, "name": "中毒", "value": "每回合-10生命", "effall": "持续3回合", "effdes": "持续损失生命",
     "type": "role"},
]
EFFECTS_PET = [
    {"id": 811, "name": "兴奋", "value": "速度+3", "effall": "持续10分钟", "effdes": "宠物速度提高",
     "type": "pet"},
]

ACHIEVEMENTS = [   # finh: progress %, bree: reward claimable, title: reward title
    {"id": 901, "name": "初入江湖", "desc": "到达5级", "finh": 100, "bree": 1, "title": "江湖新人",
     "items": []},
    {"id": 902, "name": "宠物达人", "desc": "拥有3只宠物", "finh": 33, "bree": 0, "title": "驯兽师",
     "items": []},
    {"id": 903, "name": "百战", "desc": "赢得100场战斗", "finh": 12, "bree": 0, "title": "",
     "items": []},
]

# skill stones (sys rslat: inlaid into a stone slot, 6/4) and pet skill books (sys pslat: a pet
# learns them, 6/10) are bag items of type skil; each new role starts with one of each.
BAG_SKILLS = {
    3101: {"id": 3101, "name": "疾风石板", "type": "jcgj", "lever": 2, "grade": 1, "mpuse": 8,
           "bound": "monor", "sys": "rslat", "icon": "ui_sk", "desc": "镶入石板槽后可用的攻击技能",
           "useob": "enemy", "demg": 15, "demgp": 130, "icon2": "ui_sk"},
    3201: {"id": 3201, "name": "撕咬技能书", "type": "jcgj", "lever": 1, "grade": 1, "mpuse": 4,
           "bound": "monor", "sys": "pslat", "icon": "ui_sk", "desc": "宠物可学会撕咬",
           "useob": "enemy", "demg": 8, "demgp": 110},
}
for _i, _v in BAG_SKILLS.items():
    items.CATALOG[_i] = ("skil", _v)

REPUTATION = [("青木村", "友善", 120, 120, 1000), ("东海帮", "中立", 0, 0, 500),
              ("雷鸣寨", "敌对", 5, 5, 500)]


def grade(sess):   # the role's level
    r = sess.role
    return r.get("grade", 1) if isinstance(r, dict) else 1


def char(sess):
    """The role's character data, made on first use."""
    store = state.setdefault("char", {})
    rid = core.rid(sess)
    if rid not in store:
        store[rid] = {
            "stats": dict(BASE_STATS), "skills": copy.deepcopy(SKILLS),
            "talents": copy.deepcopy(TALENTS), "stones": [-1, -1, -1, -1], "stone_skills": {},
            "keys": {1: "", 3: "", 7: "", 9: ""},
            "lsnm": 1, "lives": [], "slpot": 10, "spota": 10,
            "recipes": [f["id"] for cats in RECIPES.values() for _c, _n, fs in cats for f in fs
                        if f["id"] not in items.CATALOG],    # a recipe item (6/6) teaches the others
            "pets": copy.deepcopy(PETS), "plnm": 2, "warehouse": copy.deepcopy(WAREHOUSE),
            "book": copy.deepcopy(PET_BOOK),
            "reff": copy.deepcopy(EFFECTS_ROLE), "peff": copy.deepcopy(EFFECTS_PET),
            "ach": copy.deepcopy(ACHIEVEMENTS), "titles": [], "title": "",
            "repu": [list(r) for r in REPUTATION],
        }
        for p in store[rid]["pets"] + store[rid]["warehouse"]:
            p["id"] = new_pet_id()
    return store[rid]


def new_pet_id():   # no two pets, of any roles, share an id
    state["pet_ids"] = state.get("pet_ids", 500) + 1
    return state["pet_ids"]


def grup(type_, rows):
    out = Out().short(len(rows))
    for r in rows:
        out.record(type_, r)
    return out


def role_fields(sess):
    c = char(sess)
    if not c.get("bag_skills"):   # the starting stone and skill book (the 516 packs follow)
        c["bag_skills"] = True
        for i in sorted(BAG_SKILLS):
            items.add(sess, 0, "skil", i, 1)
        items.add(sess, 0, "prop", 1007, 4)  # crafting material
    d = dict(c["stats"])
    d.update({"plnm": c["plnm"], "pets": grup("pet", c["pets"]), "lsnm": c["lsnm"], "slpot": c["slpot"], "spota": c["spota"],
              "lives": grup("lvsk", c["lives"]),
              "skils": grup("skil", c["skills"])})
    return d


def login_pushes(sess):
    return [hotkeys_push(sess)]


def stats_push(sess):
    c = char(sess)
    out = Out()
    for k in STATS:
        out.int(c["stats"][k])
    return push(2, -7, out)


def field_push(name, value):   # 2/-1 (511): one role field, int
    return push(2, -1, Out().utf(name).int(value))


def notice(title, text):   # 1/-5 (251): server notice without buttons
    return push(1, -5, Out().utf(title).utf(text).short(0))


def hotkeys_push(sess):
    keys = char(sess)["keys"]
    out = Out().int(len(keys))
    for k in sorted(keys):
        out.int(k).utf(keys[k])
    return push(2, -13, out)


# ---- 31 own info: stat pushes follow what changes them (skill use, talents, pet feeding)

# ---- 32 skills, talents, stones

def talent_reply(c):
    out = Out().byte(len(c["talents"]))
    for title, cells in c["talents"]:
        out.utf(title).short(len(cells))
        for t in cells:
            out.record("tale", t)
    out.byte(4)
    for i in range(4):
        st = c["stones"][i]
        out.byte(st)
        if st == 1:
            out.record("skil", c["stone_skills"][i])
    return out


@on(6, 5)
def talents(sess, cmd):
    return talent_reply(char(sess))


@on(6, 3)
def learn_talent(sess, cmd):
    c = char(sess)
    tid, n = cmd.int(), cmd.short()
    for _title, cells in c["talents"]:
        for t in cells:
            if t["id"] == tid:
                if t["currn"] + n > t["curra"] or c["slpot"] < n:
                    return Out()
                t["currn"] += n
                c["slpot"] -= n
                items = [Out(), push(6, -1, Out().record("tale", t)), field_push("slpot", c["slpot"])]
                if tid == 201:
                    c["stats"]["maxhp"] += 20 * n
                    items.append(stats_push(sess))
                elif tid == 202:
                    c["stats"]["maxmp"] += 10 * n
                    items.append(stats_push(sess))
                elif t.get("job") and isinstance(sess.role, dict):   # 转职: the role's job changes
                    sess.role["job"] = t["job"]
                    items.append(push(2, -1, Out().utf("job").utf(t["job"])))
                return items
    return Out()


@on(2, 9)
def open_stone(sess, cmd):
    c = char(sess)
    slot = cmd.byte()
    if 0 <= slot < 4 and c["stones"][slot] == -1 and (slot < 3 or grade(sess) >= 40):
        c["stones"][slot] = 0
        return Out().byte(slot)
    return None


@on(6, 4)
def insert_stone(sess, cmd):
    """byte 0, int bag index, int item id, byte slot -> (1540) the inlaid skill; the stone leaves
    the bag (a replaced stone is used up)."""
    c = char(sess)
    page, index, item, slot = cmd.byte(), cmd.int(), cmd.int(), cmd.byte()
    st = items.bag(sess)["pages"][page]["slots"].get(index)
    if not 0 <= slot < 4 or c["stones"][slot] == -1 or st is None or st[:2] != ["skil", item] \
            or BAG_SKILLS.get(item, {}).get("sys") != "rslat":
        return items.fail("不能镶嵌这个物品")
    sk = dict(BAG_SKILLS[item])
    c["stones"][slot] = 1
    c["stone_skills"][slot] = sk
    return [Out().record("skil", sk), items.take(sess, page, index, "skil", item, 1)]


@on(6, 1)
def use_skill(sess, cmd):
    c = char(sess)
    sid = cmd.int()
    for s in c["skills"]:
        if s["id"] == sid and s["type"] == "zl":
            st = c["stats"]
            if st["mp"] < s["mpuse"]:
                return notice(s["name"], "法力不足")
            st["mp"] -= s["mpuse"]
            st["hp"] = min(st["maxhp"], st["hp"] + 40)
            return [stats_push(sess), notice(s["name"], "生命 %d/%d  法力 %d/%d" % (
                st["hp"], st["maxhp"], st["mp"], st["maxmp"]))]
    return None


# ---- 33 hotkeys

@on(2, 19)
def save_hotkeys(sess, cmd):
    keys = char(sess)["keys"]
    for _ in range(cmd.int()):
        k = cmd.int()
        keys[k] = cmd.utf()
    return None


# ---- 34 life skills and crafting

@on(6, 11)
def life_catalog(sess, cmd):
    out = Out().short(len(LIFE_CATALOG))
    for l in LIFE_CATALOG:
        out.int(l["id"]).utf(l["name"])
    return out


@on(2, 13)
def learn_life(sess, cmd):
    c = char(sess)
    lid = cmd.int()
    lv = next((l for l in LIFE_CATALOG if l["id"] == lid), None)
    if len(c["lives"]) >= c["lsnm"]:
        return items.fail("生活技能栏已满")
    if lv is None or any(l["lid"] == lid for l in c["lives"]):
        return None
    rec = dict(lv, lid=lid, id=min(set(range(c["lsnm"])) - {l["id"] for l in c["lives"]}))
    c["lives"].insert(rec["id"], rec)
    return Out().record("lvsk", rec)


def life_id(sess, slot):
    """A role's life-skill record is known by its slot (id); lid is the life skill it holds."""
    return next((l["lid"] for l in char(sess)["lives"] if l["id"] == slot), 0)


@on(2, 11)
def open_life_slot(sess, cmd):
    c = char(sess)
    if c["lsnm"] >= 3:
        return None
    c["lsnm"] += 1
    return Out()


@on(2, 12)
def forget_life(sess, cmd):
    c = char(sess)
    lid = cmd.int()
    for l in c["lives"]:
        if l["id"] == lid:
            c["lives"].remove(l)
            return Out()
    return None


@on(6, 12)
def recipe_categories(sess, cmd):
    cats = RECIPES.get(life_id(sess, cmd.int()), [])
    out = Out().short(len(cats))
    for cid, name, _ in cats:
        out.utf(cid).utf(name)
    return out


def craftable(sess, f):
    if f["rlev"] > grade(sess) or "make" not in f:
        return 0
    return min([99] + [items.count(sess, t, i) // n for t, i, n in f["mats"]])


@on(6, 7)
def recipes(sess, cmd):
    c = char(sess)
    lid, cat, sort, offset = life_id(sess, cmd.int()), cmd.utf(), cmd.utf(), cmd.short()
    rows = []
    for cid, _name, fs in RECIPES.get(lid, []):
        if cid == cat:
            rows = [f for f in fs if f["id"] in c["recipes"]]
    if sort in ("djpx", "djdx"):
        rows.sort(key=lambda f: f["rlev"], reverse=(sort == "djdx"))
    elif sort == "pzpx":
        rows.sort(key=lambda f: f["name"])
    per = 2
    page = rows[offset:offset + per]
    out = Out().short(len(rows)).short(per).short(len(page))
    for f in page:
        out.record("fmla", f).short(craftable(sess, f))
    return out


def find_recipe(fid):
    for cats in RECIPES.values():
        for _cid, _n, fs in cats:
            for f in fs:
                if f["id"] == fid:
                    return f
    return None


@on(6, 8)
def recipe_text(sess, cmd):
    f = find_recipe(cmd.int())
    if f is None:
        return Out().utf("没有这个配方")
    return Out().utf("%s<br/>需要等级:%d<br/>需要熟练度:%d<br/>%s" % (f["name"], f["rlev"], f["llev"], f["desc"]))


@on(6, 9)
def craft_one(sess, cmd):
    c = char(sess)
    fid = cmd.int()
    f = find_recipe(fid)
    live = next((l for l in c["lives"] if any(
        ff["id"] == fid for _a, _b, fs in RECIPES.get(l["lid"], []) for ff in fs)), None)
    if f is None or live is None or craftable(sess, f) <= 0:
        return Out().byte(0)
    live["adept"] = min(live["admax"], live["adept"] + 1)
    taken = [p for t, i, n in f["mats"] for p in items.consume(sess, t, i, n)]
    made = items.add(sess, 0, f["make"][0], f["make"][1], f["mnum"])
    return [Out().byte(1).utf(live["lname"]).int(live["adept"]).int(live["admax"]),
            push(6, -2, Out().short(1).int(fid).short(craftable(sess, f)))] + taken + [made or items.fail("背包已满")]


# ---- 35 pets

def find_pet(c, pid):
    return next((p for p in c["pets"] if p["id"] == pid), None)


def pet_field(pid, name, value):   # 13/-2 (3326): one pet field
    out = Out().int(pid).utf(name)
    return push(13, -2, out.utf(value) if isinstance(value, str) else out.int(value))


@on(2, 7)
def open_pet_slot(sess, cmd):
    c = char(sess)
    if c["plnm"] >= 4:
        return None
    c["plnm"] += 1
    return Out().byte(c["plnm"] - 1)


@on(13, 1)
def pet_points(sess, cmd):
    c = char(sess)
    p = find_pet(c, cmd.int())
    n = cmd.int()
    adds = [(cmd.utf(), cmd.int()) for _ in range(n)]
    if p is None or sum(a for _k, a in adds) > p["point"]:
        return None
    for k, a in adds:
        if k in ("strth", "agil", "habit", "gest", "luck") and a > 0:
            p[k] += a
            p["point"] -= a
            p["maxhp"] += 4 * a if k == "habit" else 0   # 体质 adds to the pet's own maximum
    return push(13, -1, Out().record("pet", p))


@on(13, 6)
def rename_pet(sess, cmd):
    c = char(sess)
    p = find_pet(c, cmd.int())
    name = cmd.utf().strip()
    if p is None or not name:
        return None
    p["name"] = name[:8]
    return pet_field(p["id"], "name", p["name"])


@on(13, 4)
def pet_fight(sess, cmd):
    c = char(sess)
    p = find_pet(c, cmd.int())
    st = cmd.utf()
    if p is None or st not in ("fight", "rest"):
        return None
    items = []
    if st == "fight":
        for o in c["pets"]:
            if o is not p and o["state"] == "fight":
                o["state"] = "rest"
                items.append(pet_field(o["id"], "state", "rest"))
    p["state"] = st
    items.append(pet_field(p["id"], "state", st))
    return items


def feed_pet(sess, pet_id, item_id):
    """Pet feeding arrives as 5/1 (bag use with target pet); the item module may call this."""
    c = char(sess)
    p = find_pet(c, pet_id)
    if p is None:
        return []
    p["loyal"] = min(100, p["loyal"] + 10)
    p["hp"] = p["maxhp"]
    return [pet_field(p["id"], "loyal", p["loyal"]), pet_field(p["id"], "hp", p["hp"])]


@on(6, 10)
def pet_study(sess, cmd):
    """byte page, short bag index, int skill book id, int pet id -> (1546) short skill slot, skil;
    the pet learns the book's skill into its first free slot (else the last) and the book is used."""
    c = char(sess)
    page = cmd.byte()
    index, item, pid = cmd.short(), cmd.int(), cmd.int()
    p = find_pet(c, pid)
    book = BAG_SKILLS.get(item)
    removed = items.take(sess, page, index, "skil", item, 1)
    if p is None or book is None or book["sys"] != "pslat" or removed is None:
        return items.fail("宠物不能学习这个物品")
    pos = next((i for i in range(4) if p.get("s%d" % i) != 1), 3)
    sk = dict(book, name=book["name"].replace("技能书", ""))   # the skill, not the book
    p["s%d" % pos] = 1
    p[["skil", "tbsl1", "tbsl2", "tbsl3"][pos]] = sk
    # (3327) the whole pet: (1546) itself updates only the pet out fighting
    return [Out().short(pos).record("skil", sk), removed, push(13, -1, Out().record("pet", p))]


@on(13, 5)
def bind_pet(sess, cmd):
    p = find_pet(char(sess), cmd.int())
    if p is None or p["bind"] == 1:
        return None
    p["bind"] = 1
    return [Out(), pet_field(p["id"], "bind", 1)]   # (3326) also marks the list row [绑定]


@on(13, 7)
def release_pet(sess, cmd):
    c = char(sess)
    pid = cmd.int()
    p = find_pet(c, pid)
    if p is None:
        return None
    c["pets"].remove(p)
    return Out().int(pid)


def warehouse_page(c, offset):
    rows = c["warehouse"][offset:offset + 4]
    out = Out().short(len(c["warehouse"])).short(len(rows))
    for p in rows:
        out.record("pet", p)
    return out


@on(12, 11)
def warehouse(sess, cmd):
    c = char(sess)
    off = max(0, cmd.short())
    sess.data["pewh_off"] = off
    return warehouse_page(c, off)


@on(12, 12)
def store_pet(sess, cmd):
    c = char(sess)
    p = find_pet(c, cmd.int())
    if p is None:
        return None
    if p["state"] == "fight":
        return items.fail("出战的宠物不能存入仓库")
    c["pets"].remove(p)
    c["warehouse"].append(p)
    return [Out(), push(13, 7, Out().int(p["id"]))]   # (3335) empties its slot in the pet list


@on(12, 13)
def fetch_pet(sess, cmd):
    c = char(sess)
    pid = cmd.int()
    p = next((w for w in c["warehouse"] if w["id"] == pid), None)
    if p is None or len(c["pets"]) >= c["plnm"]:
        return None
    c["warehouse"].remove(p)
    c["pets"].append(p)
    return [Out(), push(13, -3, Out().record("pet", p))]


# ---- 36 pet handbook

@on(19, 1)
def pet_book(sess, cmd):
    book = char(sess)["book"]
    off = cmd.short()
    per = 15
    rows = book[off:off + per]
    out = Out().short(len(book)).short(per).short(len(rows))
    for b in rows:
        if b["value"] != 3:
            out.byte(1).int(b["id"]).utf(b["name"]).int(b["value"])
        else:
            out.byte(0)
    return out


@on(19, 2)
def pet_book_entry(sess, cmd):
    bid = cmd.int()
    b = next((b for b in char(sess)["book"] if b["id"] == bid), None)
    if b is None:
        return None
    return Out().record("pett", b)


# ---- 37 status effects

def effects_push(sess):
    c = char(sess)
    out = Out()
    for rows in (c["reff"], c["peff"]):
        out.short(len(rows))
        for e in rows:
            out.int(e["id"]).utf(e["name"]).utf(e["value"]).utf(e["effall"]).utf(e["effdes"]).utf(e["type"])
    return push(2, -12, out)


@on(2, 15)
def effects(sess, cmd):
    return [effects_push(sess)]


@on(2, 16)
def remove_effect(sess, cmd):
    c = char(sess)
    eid, typ = cmd.int(), cmd.utf()
    key = "peff" if typ == "pet" else "reff"
    c[key] = [e for e in c[key] if e["id"] != eid]
    return [effects_push(sess)]


# ---- 38 achievements, titles, reputation

@on(17, 1)
def achievements(sess, cmd):
    ach = char(sess)["ach"]
    off = cmd.int()
    rows = ach[off:off + 16]
    out = Out().int(len(ach)).short(16).short(len(rows))
    for a in rows:
        out.record("ache", a)
    return out


@on(17, 2)
def claim(sess, cmd):
    c = char(sess)
    aid = cmd.int()
    a = next((a for a in c["ach"] if a["id"] == aid), None)
    if a is None or a["bree"] != 1:
        return Out(kind=-100).utf("成就").utf("暂时不能领取奖励").short(0)
    a["bree"] = 0   # claimed: no longer marked claimable
    if a["title"] and a["title"] not in [t["name"] for t in c["titles"]]:
        c["titles"].append({"id": 950 + len(c["titles"]), "name": a["title"],
                            "desc": "完成成就“%s”获得" % a["name"], "cnuse": 0})
    return Out()


@on(17, 7)
def reward_preview(sess, cmd):
    aid = cmd.int()
    a = next((a for a in char(sess)["ach"] if a["id"] == aid), None)
    if a is None:
        return None
    return Out().utf(a["title"]).short(0)


@on(17, 4)
def titles(sess, cmd):
    ts = char(sess)["titles"]
    off = cmd.int()
    rows = ts[off:off + 16]
    out = Out().int(len(ts)).short(16).short(len(rows))
    for t in rows:
        out.record("rtit", t)
    return out


def set_title(sess, cmd, use):
    c = char(sess)
    tid = cmd.int()
    t = next((t for t in c["titles"] if t["id"] == tid), None)
    if t is None:
        return None
    for o in c["titles"]:
        o["cnuse"] = 0
    t["cnuse"] = 1 if use else 0
    c["title"] = t["name"] if use else ""
    return Out()


@on(17, 5)
def use_title(sess, cmd):
    return set_title(sess, cmd, True)


@on(17, 6)
def drop_title(sess, cmd):
    return set_title(sess, cmd, False)


@on(17, 3)
def reputation(sess, cmd):
    rows = char(sess)["repu"]
    off = cmd.short()
    per = 2
    page = rows[off:off + per]
    out = Out().short(len(rows)).short(per).short(len(page))
    for name, st, val, cur, mx in page:
        out.utf(name).utf(st).int(val).int(cur).int(mx)
    return out
