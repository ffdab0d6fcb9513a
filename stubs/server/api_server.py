#!/usr/bin/env python3
"""Stand-in for the app's API server (accounts, user state, feeds, social, magazines, boards, search,
notifications, static config files) and for its ad server, which cannot be had.

Runs on 127.0.0.1 and keeps all state in memory; seed items and static files come from data/
(or --data DIR). `--port 0` picks a free port; the first stdout line is `PORT <n>`.
The app reaches it through its settings server_baseurl = http://127.0.0.1:<n> and
adserver_baseurl = http://127.0.0.1:<n>/ad (prefs flipboard_settings).
Admin calls for tests: POST /__admin/maintenance {"on": true|false} (every API call answers 418),
POST /__admin/ad {an ad object, or null for none}; GET /__admin/ad gives the ad, the recorded
ad-server calls and the crash reports received.
"""
import argparse, hashlib, html, json, os, re, secrets, struct, threading, time, traceback, zlib
from email.utils import formatdate, parsedate_to_datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, unquote_plus, urlsplit

COVER, NOTIF, SHARED = "auth/flipboard/coverstories", "auth/flipboard/curator/notifications", \
    "auth/flipboard/curator/magazine/sharedwithyou"
TOPIC, SOURCE, MAG, BOARD, CURATOR = "flipboard/topic%2F", "flipboard/source%2F", "flipboard/magazine%2F", \
    "flipboard/board%2F", "flipboard/curator%2F"
STATIC = {"contentGuide.json", "services.json", "config.json", "dynamicStrings.json", "trendingSearches.json",
          "externalLibraryFeeds.json", "apiClients.json", "firstLaunchFeedDirect.json", "feedTemplate.html"}
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
USERNAME = re.compile(r"^[A-Za-z0-9_]{2,30}$")
LOCK = threading.RLock()
ST = {"maintenance": False, "ad": None, "ad_calls": [], "crashes": []}
USERS, ITEMS, ACT, SECTIONS, SSO, SHORT, IMAGES, TOKENS, INVITES = {}, {}, {}, {}, {}, {}, {}, {}, {}
SEQ, FEATURED, READ_LATER, PUSH, NETWORKS = {"uid": 1000, "n": 0}, [], set(), {}, {}
PAGES = {  # the pages config.json points to (TermsOfUseURLString, PrivacyPolicyURLString, (Account)HelpURLString)
    "legal/terms": ("Terms of use", "This test server keeps what you send in memory only, and forgets it when it stops."),
    "legal/privacy": ("Privacy policy", "Nothing leaves this machine: accounts, items and settings live in the server's memory."),
    "help/account": ("Account help", "Forgot your password? Sign in with your email address or user name and the password "
                                     "you chose; seeded readers are listed in stubs/server/data/seed.json."),
    "help/app": ("Help", "Cover Stories gathers the stories of what you follow. Follow topics, sources and people from "
                         "Search; flip stories into your magazines with a story's Flip button; link other networks under "
                         "Settings to read their timelines here."),
}
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
START = time.time()


def now():
    return int(time.time())


def nid(prefix):
    SEQ["n"] += 1
    return "%s%d" % (prefix, SEQ["n"])


def strip(sid):
    return sid[5:] if sid.startswith("auth/") else sid


def image(url, w=1200, h=800):
    return {"smallURL": url, "mediumURL": url, "largeURL": url, "original_width": w, "original_height": h}


def ok(**kw):
    return dict({"success": True}, **kw)


def fail(msg, code=1100, **kw):
    """A refusal; the app shows displaymessage to the user."""
    return dict({"success": False, "errorcode": code, "errormessage": msg, "displaymessage": msg}, **kw)


def slug(text):
    return re.sub(r"[^a-z0-9]+", "-", (text or "").lower()).strip("-")


# ---------------------------------------------------------------- seed data
def load_seed():
    seed = json.load(open(os.path.join(DATA, "seed.json")))
    FEATURED[:] = [TOPIC + t["id"] for t in seed["topics"][:3]]
    services = json.load(open(os.path.join(DATA, "services.json")))
    READ_LATER.update(s["id"] for s in services.get("readLaterServices", []))
    # the networks a user links (not the app's own account, not a subscription partner) have timelines
    NETWORKS.update((s["id"], s) for s in services["services"]
                    if s["id"] != "flipboard" and not s.get("isSubscriptionService"))
    for t in seed["topics"]:
        add_section(TOPIC + t["id"], t["title"], "topic", t["description"], "{base}/img/topic-%s.png" % t["id"])
        add_section(SOURCE + t["domain"], t["source"], "source", "Stories from " + t["source"],
                    "{base}/img/source-%s.png" % t["id"])
    doms = {t["id"]: t for t in seed["topics"]}
    for it in seed["items"]:
        t = doms[it["topic"]]
        item = {"id": it["id"], "type": "post", "service": "flipboard", "flipboardSocialId": it["id"],
                "title": it["title"], "excerptText": it["text"], "text": it["text"],
                "sourceURL": "https://%s/%s" % (t["domain"], slug(it["title"])), "sourceDomain": t["domain"],
                "image": image("{base}/img/%s.png" % it["id"]), "authorDisplayName": it["author"], "canRead": True,
                "dateCreated": int(START) - it["hoursAgo"] * 3600,
                "sectionLinks": [link_of(TOPIC + t["id"], "topic"), link_of(SOURCE + t["domain"], "link")]}
        ITEMS[it["id"]] = item
        SECTIONS[TOPIC + t["id"]]["items"].append(it["id"])
        SECTIONS[SOURCE + t["domain"]]["items"].append(it["id"])
    for sec in seed.get("sources", []):  # sources outside the topics: a metered partner, an RSS feed
        add_section(sec["id"], sec["title"], "source", sec["title"], "{base}/img/%s.png" % sec["domain"],
                    **{k: sec[k] for k in ("contentService",) if k in sec})
        for it in sec["items"]:
            ITEMS[it["id"]] = dict(it, type="post", service="flipboard", canRead=True, sourceDomain=sec["domain"],
                                   dateCreated=int(START) - 3600, sectionLinks=[link_of(sec["id"], "link")])
            SECTIONS[sec["id"]]["items"].append(it["id"])
    PUSH.update(json.load(open(os.path.join(DATA, "config.json"))).get("PushNotificationSettingsDefaults", {}))
    for u in seed["users"]:
        new_user(u["uid"], email=u["email"], username=u["username"], realName=u["realName"],
                 password=u["password"], description=u["description"], image="{base}/img/avatar-%s.png" % u["uid"])
    for m in seed["magazines"]:
        mag = new_magazine(USERS[m["owner"]], m["title"], m["description"], m["visibility"], m["category"], m["id"])
        for iid in reversed(m["items"]):
            flip(USERS[m["owner"]], mag, ITEMS[iid]["sourceURL"], "")


def add_section(rid, title, ftype, desc, img, **kw):
    SECTIONS[rid] = dict(remoteid=rid, title=title, feedType=ftype, description=desc, image=img, items=[], **kw)
    return SECTIONS[rid]


def link_of(rid, ltype):
    s = SECTIONS[rid]
    return {"type": ltype, "remoteid": rid, "title": s["title"], "feedType": s["feedType"], "service": "flipboard",
            "imageURL": s["image"]}


# ---------------------------------------------------------------- users
def new_user(uid=None, **kw):
    if uid is None:
        uid = SEQ["uid"] = max([SEQ["uid"]] + list(USERS)) + 1
    USERS[uid] = dict(uid=uid, email=None, username=None, realName=None, password=None, description=None, image=None,
                      private=False, services={}, readLater={}, data={"pushNotificationSettings": dict(PUSH)}, rev=0,
                      follows=set(), net_follows=set(), net_posts=[], blocks=set(), read=set(), flagged=set(), prefs=set(), mags=[], boards=[], notes=[],
                      udid=None, tuuid=None)
    USERS[uid].update(kw)
    return USERS[uid]


def registered(u):
    return bool(u and (u["email"] or u["services"]))


def display(u):
    return u["realName"] or u["username"] or "User %d" % u["uid"]


def profile_id(u):
    return CURATOR + str(u["uid"])


def user_service(u):
    s = {"service": "flipboard", "userid": str(u["uid"]), "name": display(u), "screenname": u["username"],
         "email": u["email"], "description": u["description"], "profileSection": {"remoteid": profile_id(u)},
         "remoteid": profile_id(u)}
    if u["image"]:
        s["profileImage"] = image(u["image"], 200, 200)
    return s


def user_info(u):
    svcs = ([user_service(u)] if registered(u) else []) + list(u["services"].values())
    return ok(userid=u["uid"], experiments={}, hasToc=u["rev"] > 0, myServices=svcs,
              myReadLaterServices=list(u["readLater"].values()), magazines=[mag_json(m) for m in user_mags(u)],
              privateProfile=u["private"])


def person_link(u, me=None):
    return {"type": "profile", "service": "flipboard", "userID": str(u["uid"]), "username": u["username"],
            "title": display(u), "description": u["description"], "remoteid": profile_id(u), "feedType": "profile",
            "imageURL": u["image"], "isFollowingAuthor": bool(me and u["uid"] in me["follows"])}


def find_login(name):
    name = (name or "").lower()
    return next((u for u in USERS.values() if name and name in ((u["email"] or "").lower(), (u["username"] or "").lower())),
                None)


def unique_username(base):
    base = re.sub(r"[^A-Za-z0-9_]", "", base)[:24] or "reader"
    name, n = base, 1
    while find_login(name):
        n += 1
        name = "%s%d" % (base, n)
    return name


def notify(uid, ntype, actor, text, links=(), ref=None):
    u = USERS.get(uid)
    if not u or actor["uid"] == uid:
        return
    n = {"type": "notification", "notificationType": ntype, "id": nid("n"), "text": text, "service": "flipboard",
         "authorDisplayName": display(actor), "authorUsername": actor["username"], "userid": str(actor["uid"]),
         "dateCreated": now(), "sectionLinks": [person_link(actor)] + list(links)}
    if actor["image"]:
        n["authorImage"] = image(actor["image"], 200, 200)
    if ref:
        n["referredByItems"] = [ref]
    u["notes"].insert(0, n)


def muted(u):
    d = u["data"] if isinstance(u["data"], dict) else {}
    authors = {a.get(k) for a in d.get("mutedAuthors") or [] if isinstance(a, dict)
               for k in ("authorUsername", "authorDisplayName")}
    return authors - {None}, set(d.get("mutedSourceDomains") or [])


def visible(it, u):
    if not u:
        return True
    authors, domains = muted(u)
    return not (it["id"] in u["flagged"] or it.get("userid") and int(it["userid"]) in u["blocks"]
                or it.get("authorUsername") in authors or it.get("authorDisplayName") in authors
                or it.get("sourceDomain") in domains
                or ("url", it.get("sourceURL")) in u["prefs"]
                or any(("topic", x.get("remoteid")) in u["prefs"] for x in it.get("sectionLinks") or []))


def followed(u):
    """Section ids the user follows, read from the remoteids anywhere in the synced user state."""
    out = []

    def walk(v, key=""):
        if isinstance(v, dict):
            if isinstance(v.get("remoteid"), str) and not key.startswith("muted"):
                out.append(v["remoteid"])
            for k, x in v.items():
                walk(x, k)
        elif isinstance(v, list):
            for x in v:
                walk(x, key)
    walk(u["data"] if u else {})
    return out


def curators(u):
    """Ids of the other users whose profiles the user's synced state follows."""
    return {int(r[len(CURATOR):]) for r in followed(u) if r.startswith(CURATOR) and r[len(CURATOR):].isdigit()
            and int(r[len(CURATOR):]) in USERS and int(r[len(CURATOR):]) != u["uid"]}


# ---------------------------------------------------------------- magazines and items
def new_magazine(u, title, desc, vis, category, target=None):
    target = target or "m" + secrets.token_hex(5)
    m = add_section(MAG + target, title, "magazine", desc, None, magazineTarget=target, owner=u["uid"],
                    magazineVisibility=vis if vis in ("public", "private") else "public", magazineCategory=category,
                    contributors=[], canInvite=False, cover=None)
    u["mags"].append(target)
    return m


def mag(target):
    s = SECTIONS.get(MAG + (target or "")) or SECTIONS.get(strip(target or ""))
    return s if s and s["feedType"] == "magazine" else None


def can_edit(m, u):
    return bool(u) and (m["owner"] == u["uid"] or u["uid"] in m["contributors"])


def user_mags(u):
    return [SECTIONS[MAG + t] for t in u["mags"] if MAG + t in SECTIONS]


def mag_json(m):
    j = {"title": m["title"], "feedType": "magazine", "service": "flipboard", "remoteid": m["remoteid"],
         "magazineVisibility": m["magazineVisibility"], "magazineCategory": m["magazineCategory"],
         "magazineTarget": m["magazineTarget"], "magazineContributorsCanInviteOthers": m["canInvite"],
         "description": m["description"], "magazineIsDefault": False}
    img = m_image(m)
    if img:
        j["imageURL"], j["image"] = img, image(img)
    return j


def m_image(m):
    if m["image"]:
        return m["image"]
    first = next((ITEMS[i] for i in m["items"] if i in ITEMS and ITEMS[i].get("image")), None)
    return first["image"]["mediumURL"] if first else None


def flip(u, m, url, message):
    orig = next((i for i in ITEMS.values() if url and i.get("sourceURL") == url and "magazineTarget" not in i), None)
    it = {"id": nid("f"), "type": "post" if url else "status", "service": "flipboard",
          "title": orig["title"] if orig else url,
          "excerptText": orig.get("excerptText", orig.get("text")) if orig else None, "text": message or None, "sourceURL": url,
          "sourceDomain": urlsplit(url).hostname if url else None, "userid": str(u["uid"]),
          "authorDisplayName": display(u), "authorUsername": u["username"], "dateCreated": now(), "canUnlike": True}
    it["flipboardSocialId"] = it["id"]
    if orig and orig.get("image"):
        it["image"] = orig["image"]
    links = [person_link(u)]
    links[0]["type"] = "author"
    if m:
        it["magazineTarget"] = m["magazineTarget"]
        links.insert(0, link_of(m["remoteid"], "magazine"))
        m["items"].insert(0, it["id"])
        if m["owner"] != u["uid"]:
            notify(m["owner"], "addedPost", u, "%s added a story to %s" % (display(u), m["title"]), links[:1], it)
    it["sectionLinks"] = links
    ITEMS[it["id"]] = it
    if orig:
        act(orig["id"])["shares"].append({"uid": u["uid"], "mag": m["remoteid"] if m else None, "at": now()})
    return it


def act(iid):
    return ACT.setdefault(iid, {"likes": [], "comments": [], "shares": []})


def commentary_item(oid, me, types=("comment", "like", "share")):
    a = act(oid)
    out = []
    for c in a["comments"] if "comment" in types else []:
        w = USERS.get(c["uid"])
        if not w or (me and c["uid"] in me["blocks"]):
            continue
        e = entry(w, "comment", c["at"], id=c["id"], text=c["text"], hidden=bool(me and c["id"] in me["flagged"]),
                  canDelete=bool(me and (me["uid"] == c["uid"] or str(me["uid"]) == ITEMS.get(oid, {}).get("userid"))),
                  canBlock=bool(me and me["uid"] != c["uid"]), canReport=bool(me and me["uid"] != c["uid"]),
                  voteState=c["votes"].get(me["uid"] if me else 0, "NONE"),
                  upVotes=sum(v == "UP" for v in c["votes"].values()))
        out.append(e)
    for uid in a["likes"] if "like" in types else []:
        if uid in USERS:
            out.append(entry(USERS[uid], "like", 0))
    for s in a["shares"] if "share" in types else []:
        if s["uid"] in USERS:
            e = entry(USERS[s["uid"]], "share", s["at"])
            if s["mag"] in SECTIONS:
                e["sectionLinks"] = [link_of(s["mag"], "magazine")]
            out.append(e)
    return {"id": oid, "ttl": 60, "commentary": out, "commentCount": len(a["comments"]), "likeCount": len(a["likes"]),
            "shareCount": len(a["shares"])}


def entry(w, ctype, at, **kw):
    e = {"id": kw.pop("id", "%s-%d" % (ctype, w["uid"])), "type": ctype, "userid": str(w["uid"]), "service": "flipboard",
         "authorDisplayName": display(w), "authorUsername": w["username"], "dateCreated": at,
         "sectionLinks": [dict(person_link(w), type="author")]}
    if w["image"]:
        e["authorImage"] = image(w["image"], 200, 200)
    e.update(kw)
    return e


def activity_item(oid, me):
    m = re.match(r"^flipboard-_posts_:m:(.+)-0$", oid)
    if not m:
        return commentary_item(oid, me, ("like",))
    key = m.group(1)
    followers = sum(1 for u in USERS.values() if key.isdigit() and int(key) in u["follows"])
    if mag(key):
        mg = mag(key)
        subs = sum(1 for u in USERS.values() if mg["remoteid"] in followed(u))
        owner_f = sum(1 for u in USERS.values() if mg["owner"] in u["follows"])
        return {"id": oid, "subscribersCount": subs + owner_f, "authorFollowerCount": owner_f,
                "profileMetrics": [metric("follower", "Followers", subs), metric("articles", "Stories", len(mg["items"]))]}
    u = USERS.get(int(key)) if key.isdigit() else None
    mags = len(user_mags(u)) if u else 0
    return {"id": oid, "authorFollowerCount": followers, "subscribersCount": followers,
            "profileMetrics": [metric("follower", "Followers", followers), metric("magazineCount", "Magazines", mags)]}


def metric(t, name, n):
    return {"type": t, "displayName": name, "value": str(n), "raw": n}


# ---------------------------------------------------------------- feeds
def section_feed(sid, me, q):
    """(meta section, item ids) of a requested section; meta None when nothing is known under that id."""
    rid = strip(sid)
    if rid.startswith("resolve/flipboard/"):
        target = resolve(rid[len("resolve/flipboard/"):])
        return section_feed(target, me, {}) if target else (None, [])
    if rid in NETWORKS:
        return network_feed(rid, me)
    if sid == COVER:
        srcs = q.get("coverSections", [""])[0].split(",") if q.get("coverSections") else followed(me)
        srcs = [s for s in srcs if s and strip(s) != strip(COVER)]  # the state holds the cover itself
        if not srcs:  # first launch or nothing followed: the topics asked for with it, else the featured topics
            srcs = [s for s in q.get("sections", [""])[0].split(",") if s and s != COVER] or FEATURED
        srcs = srcs + sorted(e for t, e in (me["prefs"] if me else ()) if t == "+topic" and e not in srcs)
        lists = [section_feed(s, me, {})[1] for s in srcs]
        lists += [section_feed(CURATOR + str(f), me, {})[1] for f in sorted(me["follows"] if me else [])]
        ids, seen = [], set()
        for row in range(max([len(x) for x in lists] or [0])):
            for x in lists:
                if row < len(x) and x[row] not in seen and ITEMS[x[row]].get("sourceURL") not in seen:
                    seen.update((x[row], ITEMS[x[row]].get("sourceURL")))
                    ids.append(x[row])
        return {"title": "Cover Stories", "feedType": "coverstories"}, ids
    if sid == NOTIF:
        return {"title": "Notifications", "feedType": "notifications"}, None
    if sid == SHARED:
        return {"title": "Shared with you", "feedType": "sharedwithyou"}, None
    if rid.startswith(CURATOR):
        rest = rid[len(CURATOR):]
        likes = rest.startswith("likes")
        key = rest[5:] if likes else rest
        u = USERS.get(int(key)) if key.isdigit() else (me if likes and not key else None)
        if not u:
            return None, []
        if likes:
            return {"title": "Likes", "feedType": "likes", "userid": str(u["uid"])}, \
                [i for i, a in ACT.items() if u["uid"] in a["likes"] and i in ITEMS]
        ids = sorted((i for i, x in ITEMS.items() if x.get("userid") == str(u["uid"])
                      and (not u["private"] or u is me)), key=lambda i: -ITEMS[i]["dateCreated"])
        return {"title": display(u), "feedType": "profile", "userid": str(u["uid"]), "authorDisplayName": display(u),
                "authorUsername": u["username"], "description": u["description"], "image": u["image"]}, ids
    s = SECTIONS.get(rid)
    if not s:
        return None, []
    meta = {k: s[k] for k in ("title", "feedType", "description", "contentService") if k in s}
    meta["image"] = s["image"]
    if s["feedType"] == "magazine":
        owner = USERS[s["owner"]]
        if s["magazineVisibility"] == "private" and not can_edit(s, me):
            return None, []
        meta.update(magazineTarget=s["magazineTarget"], magazineVisibility=s["magazineVisibility"], userid=str(owner["uid"]),
                    authorDisplayName=display(owner), authorUsername=owner["username"], image=m_image(s),
                    magazineContributorsCanInviteOthers=s["canInvite"],
                    socialId="flipboard-_posts_:m:%s-0" % s["magazineTarget"])
        ids = list(s["items"])
        if s["cover"] in ids:
            ids.remove(s["cover"])
            ids.insert(0, s["cover"])
        return meta, ids
    if s["feedType"] == "board":
        lists = [section_feed(x["remoteid"], me, {})[1] for x in s["subsections"]]
        ids = []
        for row in range(max([len(x) for x in lists] or [0])):
            ids += [x[row] for x in lists if row < len(x) and x[row] not in ids]
        return meta, ids
    return meta, list(s["items"])


def resolve(rest):
    """The section a web link names. rest is url/<link encoded> (web links) or url%2F<link encoded twice>
    (Facebook app links). A story's URL names the section holding the story, /topic/<id> a topic,
    /@<username> a profile, /@<username>/<magazine title or target> a magazine, and /section/<id> a
    section (this server's own section pages)."""
    if rest[:6].lower() == "url%2f":
        rest = unquote(rest)
    if not rest.startswith("url/"):
        return None
    url = unquote_plus(rest[4:])
    story = next((i for i in ITEMS.values() if i.get("sourceURL") == url and i["service"] == "flipboard"
                  and "magazineTarget" not in i), None)
    if story:
        return story["sectionLinks"][0]["remoteid"]
    path = [unquote(p) for p in urlsplit(url).path.split("/") if p]
    if len(path) == 2 and path[0] in ("topic", "section"):
        return TOPIC + path[1].lower() if path[0] == "topic" else path[1]
    u = find_login(path[0][1:]) if path and path[0].startswith("@") else None
    if u and len(path) == 1:
        return profile_id(u)
    m = next((m for m in user_mags(u) if path[1] in (m["magazineTarget"], slug(m["title"]))), None) if u else None
    return m["remoteid"] if m and len(path) == 2 else None


def network_feed(svc, me):
    """A linked network's timeline: the posts that the accounts the user follows there make of this server's
    stories. Each source's account posts its stories (readers' posts are not a source's); the company account
    posts the featured topics' lead stories, seen once the user follows it; the user's own posts written to
    the network are her statuses, with her words."""
    if not me or svc not in me["services"]:
        return None, []
    company = NETWORKS[svc].get("flipboardCompanyAccountUserId")
    posts = [(i, SECTIONS[SOURCE + i["sourceDomain"]]["title"], i["sourceDomain"].split(".")[0], i["title"])
             for i in ITEMS.values() if i["service"] == "flipboard" and SOURCE + (i.get("sourceDomain") or "") in SECTIONS
             and "userid" not in i and not i.get("meteringEnabled")]
    if (svc, company) in me["net_follows"]:
        posts += [(ITEMS[i], "The Editors", company, ITEMS[i]["title"])
                  for i in (SECTIONS[t]["items"][0] for t in FEATURED if SECTIONS[t]["items"])]
    posts += [(ITEMS[i], display(me), me["username"] or str(me["uid"]), ITEMS[i]["text"])
              for s, i in me["net_posts"] if s == svc]
    ids = []
    for it, name, account, words in sorted(posts, key=lambda p: -p[0]["dateCreated"]):
        # the story as a post of the network, referred by the account's status (which is liked, replied to
        # and shared; the app's rows act on it); a status with no story is listed alone
        sid = "%s-%s-%s" % (svc, account, it["id"])
        status = ITEMS.setdefault(sid, {
            "id": sid, "type": "status", "service": svc, "text": " ".join(filter(None, (words, it["sourceURL"]))),
            "sourceURL": it["sourceURL"], "authorDisplayName": name, "authorUsername": account,
            "dateCreated": it["dateCreated"], "authorImage": image("{base}/img/%s-%s.png" % (svc, account), 200, 200)})
        ITEMS.setdefault(sid + "-post", dict({k: it[k] for k in ("title", "excerptText", "sourceURL", "sourceDomain",
                                                                 "image", "dateCreated") if k in it},
                                             id=sid + "-post", type="post", service=svc, canRead=True, referredByItems=[status]))
        ids.append(sid + "-post" if it["sourceURL"] else sid)
    return {"title": NETWORKS[svc]["displayName"], "feedType": "service", "service": svc}, ids


def out_item(it, sid, me):
    j = {k: v for k, v in it.items() if v is not None}
    j["sectionID"] = sid
    j["isLiked"] = bool(me and me["uid"] in ACT.get(it["id"], {}).get("likes", []))
    j["isRead"] = bool(me and it["id"] in me["read"])
    return j


def update_feed(c):
    q, me = c.q, c.user
    if me is None:
        me = c.user = new_user(udid=c.p("udid"), tuuid=c.p("tuuid"))
    meta_user = {"userid": me["uid"], "stateRevisions": {"user": str(me["rev"])}, "experiments": {},
                 "myServices": user_info(me)["myServices"], "myReadLaterServices": list(me["readLater"].values())}
    out = [{"type": "userMetadata", "user": meta_user}]
    limit = int(c.p("limit", "10") or 10)
    page = c.p("pageKey")
    for sid in [s for s in c.p("sections", "").split(",") if s]:
        meta, ids = section_feed(sid, me, q)
        sec = {"remoteid": sid, "service": "flipboard", "feedType": "section", "title": sid}
        sec.update({k: v for k, v in (meta or {}).items() if v is not None})
        if isinstance(sec.get("image"), str):
            sec["image"] = image(sec["image"])
        head = {"type": "metadata", "sectionID": sid, "section": sec}
        token = c.p("inviteToken")
        inv, by = INVITES.get(token, (None, None))
        if inv and meta and sec.get("magazineTarget") == inv and not can_edit(mag(inv), me):
            head["invite"] = {"inviteToken": token, "magazineTarget": inv, "title": mag(inv)["title"],
                              "authorDisplayName": display(USERS[by])}
        out.append(head)
        if ids is None:
            items = [dict(n, sectionID=sid, isRead=n["id"] in me["read"]) for n in me["notes"]
                     if sid == NOTIF or n["notificationType"] == "sharedwith"]
        else:
            items = [out_item(ITEMS[i], sid, me) for i in ids if i in ITEMS and visible(ITEMS[i], me)]
        keys = [i["id"] for i in items]
        start = keys.index(page) + 1 if page in keys else (len(keys) if page else 0)
        chunk = items[start:start + limit]
        if sec.get("feedType") == "magazine" and items and not page:
            # the magazine's cover, its chosen item or else its first (section_feed puts the chosen one first)
            out.append({"type": "sectionCover", "id": "cover-" + sec["magazineTarget"], "sectionID": sid, "section": sec,
                        "title": sec["title"], "description": sec.get("description"),
                        "authorDisplayName": sec.get("authorDisplayName"), "mainItem": items[0]})
        out += chunk
        eos = {"type": "metadata", "EOS": True, "sectionID": sid, "time": int((time.time() - c.start) * 1000),
               "neverLoadMore": start + limit >= len(items)}
        if meta is None or not items:
            eos["noItemsText"] = "Nothing here yet."
        out.append(eos)
    return Stream(out)


# ---------------------------------------------------------------- request context and handlers
class Stream(list):
    """A response sent as JSON objects one per line, read by the client item by item."""


class Ctx:
    def __init__(self, q, body, headers, base):
        self.q, self.body, self.headers, self.base, self.start = q, body, headers, base, time.time()
        uid = self.p("userid", "0")
        uid = int(uid) if uid.isdigit() else 0
        self.user = USERS.get(uid) or (new_user(uid) if uid > 0 else None)
        if self.user and self.p("udid"):
            self.user["udid"], self.user["tuuid"] = self.p("udid"), self.p("tuuid")

    def p(self, k, d=None):
        v = self.q.get(k)
        return v[0] if v else d

    def pl(self, k):
        return [x for x in self.q.get(k, []) if x != ""]

    def need(self):
        if not self.user:
            raise Reply(ok(success=False, errormessage="No user"))
        return self.user


class Reply(Exception):
    def __init__(self, value):
        self.value = value


def h_static(c, name):
    path = os.path.join(DATA, name)
    if name not in STATIC or not os.path.exists(path):
        return 404, {}, b'{"success":false,"errormessage":"not found"}'
    text = open(path, encoding="utf-8").read().replace("{base}", c.base)
    if name == "contentGuide.json" and (c.p("locale") or c.p("lang")):
        guide = json.loads(text)
        for e in guide.get("editions", []):
            e["currentEdition"] = e.get("locale") == c.p("locale") or not c.p("locale") and e.get("language") == c.p("lang")
        text = json.dumps(guide)
    data = text.encode()
    etag = '"%s"' % hashlib.sha1(data).hexdigest()[:16]
    mtime = int(os.path.getmtime(path))
    hdr = {"Etag": etag, "Last-Modified": formatdate(mtime, usegmt=True), "Content-Type": "application/json"}
    inm, ims = c.headers.get("If-None-Match"), c.headers.get("If-Modified-Since")
    if inm is not None:
        if etag in [x.strip() for x in inm.split(",")] or inm.strip() == "*":
            return 304, hdr, b""
    elif ims:
        try:
            if parsedate_to_datetime(ims).timestamp() >= mtime:
                return 304, hdr, b""
        except (TypeError, ValueError):
            pass
    return 200, hdr, data


def h_login(c):
    u = find_login(c.p("username"))
    if not u:
        name = c.p("username") or ""
        return fail("Invalid email address", 1107) if "@" in name and not EMAIL.match(name) else \
            fail("No account found for %s" % name, 1102)
    if u["password"] != c.p("password"):
        return fail("Incorrect password")
    return user_info(u)


def h_connect(c):
    email, pw = (c.p("email") or "").strip(), c.p("password") or ""
    if not EMAIL.match(email):
        return fail("Invalid email address", 1107)
    if find_login(email):
        return fail("An account with this email already exists")
    if len(pw) < 6:
        return fail("Password must be at least 6 characters")
    u = c.user if c.user and not registered(c.user) else new_user()
    u.update(email=email, password=pw, realName=c.p("realName") or email.split("@")[0],
             username=unique_username(email.split("@")[0]), image=c.p("image") or u["image"])
    return user_info(u)


def h_sso(c, connect):
    service, token = c.p("service"), c.p("access_token")
    if not service or not token:
        return fail("Missing service token")
    uid = SSO.get((service, token))
    if uid in USERS:
        return user_info(USERS[uid])
    if not connect:
        return fail("No account for this %s login" % service, 1102)
    u = c.user if c.user else new_user()
    if not registered(u) and service not in READ_LATER:  # a read-later sign-in makes no account
        u.update(realName=u["realName"] or "%s reader" % service.capitalize(), username=unique_username(service + "reader"))
    (u["readLater"] if service in READ_LATER else u["services"])[service] = linked(
        service, hashlib.sha1(token.encode()).hexdigest()[:12], display(u), u["username"] or "%s reader" % service)
    SSO[(service, token)] = u["uid"]
    return user_info(u)


def h_sso_page(c, connect):
    """The service's sign-in page: a form for the account's token (the service's own page cannot be had);
    once sent, or cancelled, it hands the result to the app as flipboard://yoyo?json=<user info>."""
    if c.p("token") and not c.p("access_token"):  # a token the app already holds
        c.q["access_token"] = [c.p("token")]
    if not c.p("access_token") and not c.p("cancel"):
        keep = "".join('<input type="hidden" name="%s" value="%s">' % (html.escape(k), html.escape(v[0]))
                       for k, v in c.q.items() if k not in ("access_token", "token"))
        page = ('<html><body><h1>Sign in to %s</h1><form method="get">%s<input name="access_token" placeholder="account">'
                '<button>Sign in</button> <button name="cancel" value="1">Cancel</button></form></body></html>') % (
            html.escape(c.p("service") or ""), keep)
        return 200, {"Content-Type": "text/html"}, page.encode()
    info = h_sso(c, connect) if c.p("access_token") else fail("Cancelled", 1103)
    target = "flipboard://yoyo?json=" + quote(json.dumps(info).replace("{base}", c.base), safe="")
    page = '<html><body><script>location.href=%s</script></body></html>' % json.dumps(target)
    return 200, {"Content-Type": "text/html"}, page.encode()


def h_xauth(c):
    u, svc = c.need(), c.p("loginService")
    name = c.p("username")
    if not svc or not name or not c.p("password"):
        return fail("Missing user name or password")
    (u["readLater"] if svc in READ_LATER else u["services"])[svc] = linked(svc, name, name, name)
    return user_info(u)


def linked(svc, userid, name, screenname):
    """A linked network's or read-later service's account, with a placeholder profile image served here."""
    return {"service": svc, "userid": userid, "name": name, "screenname": screenname,
            "profileImage": image("{base}/img/%s-%s.png" % (svc, quote(userid, safe="")), 200, 200)}


def h_profile(c):
    u = c.need()
    name = c.p("username")
    if name is not None and name != u["username"]:
        if not USERNAME.match(name):
            return fail("Usernames use 2-30 letters, digits or _")
        if find_login(name):
            return fail("That username is taken")
        u["username"] = name
    for k, f in (("realName", "realName"), ("image", "image"), ("description", "description")):
        if c.p(k) is not None:
            u[f] = c.p(k)
    if c.p("privateProfile") is not None:
        u["private"] = c.p("privateProfile") == "true"
    return user_info(u)


def h_email(c):
    u, email = c.need(), c.p("email") or ""
    if not EMAIL.match(email):
        return fail("Invalid email address", 1107)
    if find_login(email) not in (None, u):
        return fail("An account with this email already exists")
    u["email"] = email
    return ok(result=email)


def h_remove_service(c):
    u, svc = c.need(), c.p("service")
    if svc == "flipboard":
        return ok()
    if svc not in u["services"] and svc not in u["readLater"]:
        return ok(success=False, errormessage="Not connected to %s" % svc)
    u["services"].pop(svc, None)
    u["readLater"].pop(svc, None)
    for k in [k for k, v in SSO.items() if k[0] == svc and v == u["uid"]]:
        del SSO[k]
    return ok()


def statistics(u):
    """Magazines of others the user contributes to, and contributors to the user's own magazines."""
    mags = user_mags(u)
    return {"contributed_magazine_count": sum(m["owner"] != u["uid"] for m in mags),
            "magazine_contributor_count": sum(len(m["contributors"]) for m in mags if m["owner"] == u["uid"])}


def h_state(c, put):
    u = c.need()
    if put:
        raw = c.p("data", "")
        rev = c.p("revision")
        if rev is not None and int(rev) != u["rev"]:
            return ok(success=False, errormessage="revision mismatch",
                      state={"data": u["data"], "revision": u["rev"]}, statistics=statistics(u))
        before = curators(u)
        try:
            u["data"] = json.loads(raw) if raw else {}
        except ValueError:
            return ok(success=False, errormessage="bad state data")
        u["rev"] += 1
        # a person's profile followed or unfollowed in the state is a follow or unfollow
        after = curators(u)
        for i in after - before:
            notify(i, "follow", u, "%s is now following you" % display(u))
        u["follows"] = (u["follows"] | after) - (before - after)
    return ok(state={"data": u["data"], "revision": u["rev"]}, statistics=statistics(u))


def h_like(c, like):
    u, oid = c.need(), c.p("oid")
    if oid not in ITEMS:
        return ok(success=False, errormessage="No such item")
    likes = act(oid)["likes"]
    if like and u["uid"] not in likes:
        likes.append(u["uid"])
        it = ITEMS[oid]
        if it.get("userid"):
            notify(int(it["userid"]), "like", u, "%s liked %s" % (display(u), it.get("title")), (), out_item(it, None, None))
    elif not like and u["uid"] in likes:
        likes.remove(u["uid"])
    return ok()


def h_reply(c):
    u, oid, text = c.need(), c.p("oid"), (c.p("text") or "").strip()
    if oid not in ITEMS or not text:
        return ok(success=False, errormessage="No such item" if oid not in ITEMS else "Empty comment")
    cm = {"id": nid("c"), "uid": u["uid"], "text": text, "at": now(), "votes": {}}
    act(oid)["comments"].append(cm)
    it = ITEMS[oid]
    targets = {int(it["userid"])} if it.get("userid") else set()
    targets |= {x["uid"] for x in act(oid)["comments"]}
    for t in targets:
        notify(t, "comment", u, text, (), out_item(it, None, None))
    return ok(result={"id": cm["id"]})


def h_reply_remove(c):
    u, oid, target = c.need(), c.p("oid"), c.p("target")
    cms = act(oid)["comments"] if oid in ITEMS else []
    cm = next((x for x in cms if x["id"] == target), None)
    if not cm:
        return ok(success=False, errormessage="No such comment")
    if u["uid"] != cm["uid"] and str(u["uid"]) != ITEMS[oid].get("userid"):
        return ok(success=False, errormessage="Not allowed")
    cms.remove(cm)
    return ok(result={})


def h_vote(c):
    u, vote = c.need(), c.p("vote")
    cm = next((x for a in ACT.values() for x in a["comments"] if x["id"] == c.p("oid")), None)
    if not cm or vote not in ("UP", "DOWN", "NONE"):
        return ok(success=False, errormessage="No such comment" if not cm else "Bad vote")
    cm["votes"][u["uid"]] = vote
    return ok()


def h_flag(c):
    u = c.need()
    if c.p("commentid"):
        u["flagged"].add(c.p("commentid"))
    elif c.p("oid"):
        u["flagged"].add(c.p("oid"))
    elif c.p("section") and c.p("section") in SECTIONS:
        u["flagged"].add(c.p("section"))
    else:
        return ok(success=False, errormessage="Nothing to report")
    return ok()


def h_people(c, attr, add):
    u = c.need()
    svc = c.p("service")
    if svc in NETWORKS and attr == "follows":  # an account on a linked network: its company account
        if svc not in u["services"] or c.p("serviceUserid") != NETWORKS[svc].get("flipboardCompanyAccountUserId"):
            return fail("No such %s account" % svc)
        (u["net_follows"].add if add else u["net_follows"].discard)((svc, c.p("serviceUserid")))
        return ok()
    ids = [int(x) for x in c.pl("serviceUserid") if x.isdigit() and int(x) in USERS and int(x) != u["uid"]]
    if c.p("username") and find_login(c.p("username")):
        ids.append(find_login(c.p("username"))["uid"])
    if not ids:
        return ok(success=False, errormessage="No such user")
    for i in ids:
        if add and i not in u[attr] and attr == "follows":
            notify(i, "follow", u, "%s is now following you" % display(u))
        (u[attr].add if add else u[attr].discard)(i)
        if add and attr == "blocks":
            u["follows"].discard(i)
    return ok()


def h_people_list(c, kind):
    me = c.need()
    who = USERS.get(int(c.p("serviceUserid"))) if (c.p("serviceUserid") or "").isdigit() else me
    if not who:
        return ok(success=False, errormessage="No such user")
    if kind == "followers":
        people = [u for u in USERS.values() if who["uid"] in u["follows"]]
    elif kind == "follows":
        people = [USERS[i] for i in sorted(who["follows"]) if i in USERS]
    else:
        people = [u for u in USERS.values() if registered(u) and u is not me and u["uid"] not in me["follows"]
                  and u["uid"] not in me["blocks"]]
    start = int(c.p("pageKey") or 0)
    page = people[start:start + 20]
    return ok(items=[person_link(x, me) for x in page], pageKey=str(start + 20) if start + 20 < len(people) else None)


def h_compose(c, with_comment):
    u = c.need()
    url = c.p("url") or None
    text = c.p("text") if with_comment else c.p("message")
    if not url and not text:
        return ok(success=False, errormessage="Nothing to post")
    mags, bad, items = [], {}, []
    for t in c.pl("target"):
        m = mag(t)
        if m:
            if not can_edit(m, u):
                return ok(success=False, errormessage="You can't add to %s" % m["title"])
            mags.append(m)
        elif t != "flipboard" and t not in u["services"]:  # "flipboard": the user's own profile
            bad[t] = {"action": "relogin", "service": t}
    if bad:
        return ok(success=False, errormessage="Please sign in again", targetResponses=bad)
    for m in mags or [None]:
        items.append(flip(u, m, url, text))
    u["net_posts"] += [(t, items[-1]["id"]) for t in c.pl("target") if t in u["services"]]
    return ok(result=items[0]["id"], id=items[0]["id"])


def h_share(c, save):
    u = c.need()
    svc = c.p("service")
    linked = u["readLater"] if save else u["services"]
    if svc not in linked:
        return ok(success=False, errormessage="Not connected to %s" % svc, action="relogin", service=svc)
    if not save and c.p("oid") in ITEMS:
        act(c.p("oid"))["shares"].append({"uid": u["uid"], "mag": None, "at": now()})
    return ok()


def h_read(c, read):
    u = c.need()
    (u["read"].update if read else u["read"].difference_update)(c.pl("oid"))
    return ok()


def short(c, target):
    code = secrets.token_urlsafe(5)
    SHORT[code] = target
    return "https://flip.it/" + code


def h_short(c, kind):
    u = c.need()
    if kind == "reserve":  # the image uploaded later with reserved=<this url or its last part> is served here
        code = secrets.token_hex(6)
        IMAGES[code] = (u["uid"], None)
        return ok(result="%s/img/u/%s" % (c.base, code))
    if kind == "url":
        url = c.p("url")
        if not url:
            return ok(success=False, errormessage="No url")
        return ok(result=short(c, {"type": "url", "url": url}), longUrl=url)
    if kind == "lengthen":
        t = SHORT.get(urlsplit(c.p("url") or "").path.strip("/"))
        return ok(result=t) if t else ok(success=False, errormessage="Unknown link")
    sid = c.p("sectionid") or ""
    meta, _ = section_feed(sid, u, {})
    if not meta:
        return ok(success=False, errormessage="No such section")
    t = {"type": "section", "remoteid": sid, "title": c.p("title") or meta["title"], "feedType": meta["feedType"],
         "url": "%s/section/%s" % (c.base, quote(sid, safe=""))}
    if c.p("createAction") == "inviteToContribute":
        m = mag(sid)
        if not m or not (m["owner"] == u["uid"] or m["canInvite"] and can_edit(m, u)):
            return ok(success=False, errormessage="You can't invite contributors to this magazine")
        token = secrets.token_hex(8)
        INVITES[token] = (m["magazineTarget"], u["uid"])  # the magazine and who invites
        t.update(inviteToken=token, magazineTarget=m["magazineTarget"])
    return ok(result=short(c, t), permalink=t["url"])


def h_image(c, avatar):
    u = c.need()
    if not c.body:
        return ok(success=False, errormessage="No image data")
    iid = (c.p("reserved") or "").rstrip("/").split("/")[-1]
    if IMAGES.get(iid) != (u["uid"], None):  # not a URL this user reserved
        iid = secrets.token_hex(6)
    IMAGES[iid] = (c.headers.get("Content-Type") or "image/jpeg", c.body)
    url = "%s/img/u/%s" % (c.base, iid)
    if avatar:
        u["image"] = url
    return ok(result=url)


def h_mag_create(c):
    u = c.need()
    title = (c.p("title") or "").strip()
    if not registered(u):
        return ok(success=False, errormessage="Sign in to create magazines")
    if not title:
        return ok(success=False, errormessage="A magazine needs a title")
    m = new_magazine(u, title, c.p("description"), c.p("magazineVisibility"), c.p("magazineCategory"))
    return ok(magazine=mag_json(m))


def h_mag_edit(c):
    u, m = c.need(), mag(c.p("target"))
    if not m or m["owner"] != u["uid"]:
        return ok(success=False, errormessage="No such magazine")
    keys, vals = list(c.q.get("key", [])), list(c.q.get("value", []))
    pairs, inv = {}, "magazineContributorsCanInviteOthers"
    if inv in keys and vals and vals[-1] in ("true", "false"):  # the client sends this value last
        pairs[inv] = vals.pop()
        keys.remove(inv)
    pairs.update(zip(keys, vals))
    for k, v in pairs.items():
        if k == "magazineVisibility" and v in ("public", "private"):
            m["magazineVisibility"] = v
        elif k == "title" and v.strip():
            m["title"] = v.strip()
        elif k == "description":
            m["description"] = v
        elif k == "magazineCategory":
            m["magazineCategory"] = v
        elif k == "magazineContributorsCanInviteOthers":
            m["canInvite"] = v == "true"
        elif k == "coverItemId":
            m["cover"] = v or None
            img = ITEMS[v].get("image") if v in ITEMS else None
            m["image"] = pairs.get("imageURL") or (img["mediumURL"] if img else None)
    return ok(magazine=mag_json(m))


def h_mag_destroy(c):
    u, m = c.need(), mag(c.p("target"))
    if not m or m["owner"] != u["uid"]:
        return ok(success=False, errormessage="No such magazine")
    del SECTIONS[m["remoteid"]]
    u["mags"].remove(m["magazineTarget"])
    return ok()


def h_item_destroy(c):
    u, m, oid = c.need(), mag(c.p("target")), c.p("oid")
    if not m or oid not in m["items"]:
        return ok(success=False, errormessage="No such item in this magazine")
    if m["owner"] != u["uid"] and ITEMS[oid].get("userid") != str(u["uid"]):
        return ok(success=False, errormessage="Not allowed")
    m["items"].remove(oid)
    return ok()


def h_mag_move(c):
    u = c.need()
    mv, anchor = mag(c.p("moveId")), mag(c.p("anchorId"))
    if not mv or not anchor or mv["magazineTarget"] not in u["mags"] or anchor["magazineTarget"] not in u["mags"]:
        return ok(success=False, errormessage="No such magazine")
    u["mags"].remove(mv["magazineTarget"])
    u["mags"].insert(u["mags"].index(anchor["magazineTarget"]) + 1, mv["magazineTarget"])
    return ok()


def h_contrib(c, action):
    u, m = c.need(), mag(c.p("target") or c.p("sectionid"))
    if not m:
        return ok(success=False, errormessage="No such magazine")
    if action == "accept":
        if INVITES.get(c.p("inviteToken"), (None,))[0] != m["magazineTarget"]:
            return ok(success=False, errormessage="This invite is not valid")
        if not can_edit(m, u):
            m["contributors"].append(u["uid"])
            u["mags"].append(m["magazineTarget"])
            notify(m["owner"], "acceptedYourInvite", u, "%s joined %s" % (display(u), m["title"]),
                   [link_of(m["remoteid"], "magazine")])
        return ok()
    if action == "remove":
        cid = int(c.p("contributorid")) if (c.p("contributorid") or "").isdigit() else -1
        if cid not in m["contributors"] or u["uid"] not in (m["owner"], cid):
            return ok(success=False, errormessage="Not allowed")
        m["contributors"].remove(cid)
        if m["magazineTarget"] in USERS[cid]["mags"]:
            USERS[cid]["mags"].remove(m["magazineTarget"])
        return ok()
    people = [USERS[m["owner"]]] + [USERS[i] for i in m["contributors"]]
    return ok(contributors=[entry(p, "contributor", 0, id=str(p["uid"]),
                                  canDelete=u["uid"] == m["owner"] and p["uid"] != m["owner"]) for p in people])


def h_mag_list(c, contributor):
    who = c.p("contributorid" if contributor else "ownerid") or str(c.need()["uid"])
    u = USERS.get(int(who)) if who.isdigit() else None
    if not u:
        return ok(success=False, errormessage="No such user")
    mags = [m for m in user_mags(u) if (m["owner"] != u["uid"]) == contributor
            and (m["magazineVisibility"] == "public" or c.user is u)]
    return ok(magazines=[mag_json(m) for m in mags])


def board_json(b):
    return {"boardId": b["boardId"], "remoteid": b["remoteid"], "title": b["title"], "feedType": "board",
            "service": "flipboard", "subsections": b["subsections"], "imageURL": b["image"]}


def topic_info(rid):
    s = SECTIONS.get(strip(rid))
    return {"remoteid": rid, "title": s["title"] if s else rid, "feedType": s["feedType"] if s else "topic",
            "service": "flipboard"}


def h_board(c, action):
    u = c.need()
    if action == "create":
        if not (c.p("title") or c.p("rootTopic")):
            return ok(success=False, errormessage="A board needs a title")
        bid = nid("b")
        root = c.p("rootTopic")
        b = add_section(BOARD + bid, c.p("title") or topic_info(root)["title"], "board", None,
                        SECTIONS.get(strip(root or ""), {}).get("image"), boardId=bid, owner=u["uid"],
                        subsections=[topic_info(x) for x in dict.fromkeys(([root] if root else []) + c.pl("addSection"))])
        u["boards"].append(bid)
        return ok(results=[board_json(b)])
    boards = [SECTIONS[BOARD + b] for b in u["boards"] if BOARD + b in SECTIONS]
    if action == "list":
        return ok(results=[board_json(b) for b in boards])
    if action == "delete":
        for bid in c.pl("boardId"):
            if bid in u["boards"]:
                u["boards"].remove(bid)
                del SECTIONS[BOARD + bid]
        return ok()
    b = next((x for x in boards if x["boardId"] == c.p("boardId")), None)
    if not b:
        return ok(success=False, errormessage="No such board")
    if c.p("addSection") and c.p("addSection") not in [x["remoteid"] for x in b["subsections"]]:
        b["subsections"].append(topic_info(c.p("addSection")))
    if c.p("removeSection"):
        b["subsections"] = [x for x in b["subsections"] if x["remoteid"] != c.p("removeSection")]
    return ok(results=[board_json(b)])


def h_prefs(c, positive):
    u = c.need()
    key = (("+" if positive else "") + (c.p("type") or ""), c.p("entity"))
    (u["prefs"].discard if c.p("undo") == "true" else u["prefs"].add)(key)
    return ok()


def search(c):
    q = (c.p("q") or "").strip().lower()
    me = c.user
    res = {"topic": [], "source": [], "magazine": [], "profile": []}
    if q:
        for s in SECTIONS.values():
            if s["feedType"] in res and (q in s["title"].lower() or q in (s["description"] or "").lower()):
                if s["feedType"] == "magazine" and s["magazineVisibility"] != "public":
                    continue
                it = {"remoteid": s["remoteid"], "feedType": s["feedType"], "service": "flipboard", "title": s["title"],
                      "description": s["description"], "imageURL": s["image"] if s["feedType"] != "magazine" else m_image(s)}
                if s["feedType"] == "magazine":
                    it["magazineAuthor"] = display(USERS[s["owner"]])
                res[s["feedType"]].append(it)
        for u in USERS.values():
            if registered(u) and u is not me and any(q in (x or "").lower() for x in (u["username"], u["realName"])):
                res["profile"].append({"remoteid": profile_id(u), "feedType": "profile", "service": "flipboard",
                                       "userid": str(u["uid"]), "title": display(u), "description": u["description"],
                                       "imageURL": u["image"]})
    titles = {"topic": "Topics", "source": "Sources", "magazine": "Magazines", "profile": "People"}
    cats = []
    for k, items in res.items():
        for it in items:
            it.update(category=k, categoryTitle=titles[k])
        if items:
            cats.append({"category": k, "categoryTitle": titles[k], "searchResultItems": items})
    exact = sorted((it for items in res.values() for it in items if it["title"].lower().startswith(q)),
                   key=lambda it: it["title"].lower() != q)  # an exact title first, else a prefix match
    if exact:
        top = dict(exact[0], category="top_result", categoryTitle="Top result", feedType=exact[0]["feedType"])
        cats.insert(0, {"category": "top_result", "categoryTitle": "Top result", "searchResultItems": [top]})
    more = c.p("see_more")
    if more:
        cats = [x for x in cats if x["category"] == more]
    elif c.p("categories") in ("medium", "medium2"):
        for x in cats:
            x["searchResultItems"] = x["searchResultItems"][:3]
    if c.p("nostream") == "true":
        return {"success": True, "stream": cats}
    if c.p("categories") == "medium2":
        return Stream(cats)
    return Stream([it for x in cats for it in x["searchResultItems"]])


def h_topics(c):
    me = c.user
    mine = set(followed(me)) if me else set()
    topics = [s for s in SECTIONS.values() if s["feedType"] == "topic" and s["remoteid"] not in mine]
    topics = [s for s in topics if s["remoteid"] != strip(c.p("topic") or "")][:int(c.p("limit") or 400)]
    return ok(results=[dict(topic_info(s["remoteid"]), children=[]) for s in topics])


def h_share_lists(c, service):
    u = c.need()
    if service in (None, "flipboard"):
        mags = [m for m in user_mags(u) if can_edit(m, u)]
        res = [dict(mag_json(m), name=m["title"], default=i == 0, type="feed") for i, m in enumerate(mags)]
    elif service in u["services"]:  # the network's timeline
        res = [{"remoteid": service, "title": display(u), "name": display(u), "service": service, "default": True,
                "type": "feed"}]
    else:
        return ok(success=False, errormessage="Not connected to %s" % service)
    start = int(c.p("pageKey")) if (c.p("pageKey") or "").isdigit() else 0  # a first page has no number
    return ok(results=res[start:start + 50], pageKey=str(start + 50) if start + 50 < len(res) else None)


def h_user_info(c):
    u = c.need()
    info = user_info(u)
    info["states"] = [{"type": "user", "data": u["data"], "revision": u["rev"], "statistics": statistics(u)}]
    return info


def h_token(c, action):
    if action == "convert":
        u = USERS.get(TOKENS.get(c.p("token")))
        if not u:
            return ok(success=False, errormessage="Unknown token")
        if not u["udid"]:  # a user who has no session yet gets one, as for a sign-in
            u["udid"], u["tuuid"] = secrets.token_hex(16), secrets.token_hex(16)
        return ok(userid=str(u["uid"]), udid=u["udid"], tuuid=u["tuuid"])  # the client reads a map of strings
    u = c.need()
    token = c.p("token") if action == "authorize" else secrets.token_hex(12)
    if not token or action == "api" and not c.p("client_id"):
        return ok(success=False, errormessage="Missing token" if action == "authorize" else "Missing client")
    TOKENS[token] = u["uid"]
    return ok() if action == "authorize" else ok(result=token)


ROUTES = {
    "users/updateFeed": update_feed,
    "social/getState": lambda c: h_state(c, False), "social/putState": lambda c: h_state(c, True),
    "flipboard/login": h_login, "flipboard/connect": h_connect,
    "flipboard/loginWithSSOWithToken": lambda c: h_sso(c, False), "flipboard/loginWithToken": lambda c: h_sso(c, False),
    "flipboard/connectWithSSOWithToken": lambda c: h_sso(c, True),
    "flipboard/loginWithSSO": lambda c: h_sso_page(c, False), "flipboard/connectWithSSO": lambda c: h_sso_page(c, True),
    "users/xauthLogin": h_xauth, "flipboard/removeService": h_remove_service,
    "flipboard/updateAccountProfile": h_profile, "flipboard/userInfo": h_user_info,
    "flipboard/checkUsername": lambda c: ok(available=bool(USERNAME.match(c.p("username") or ""))
                                            and (find_login(c.p("username")) in (None, c.user))),
    "flipboard/updateEmail": h_email,
    "flipboard/uploadImage": lambda c: h_image(c, True), "social/imageURL": lambda c: h_image(c, False),
    "flipboard/authorizeToken": lambda c: h_token(c, "authorize"),
    "users/getApiToken": lambda c: h_token(c, "api"), "users/convertToken": lambda c: h_token(c, "convert"),
    "social/like": lambda c: h_like(c, True), "social/unlike": lambda c: h_like(c, False),
    "social/commentary": lambda c: ok(items=[commentary_item(o, c.user) for o in c.pl("oid")]),
    "social/comments": lambda c: ok(items=[commentary_item(o, c.user, ("comment",)) for o in c.pl("oid")]),
    "social/likes": lambda c: ok(items=[commentary_item(o, c.user, ("like",)) for o in c.pl("oid")]),
    "social/shares": lambda c: ok(items=[commentary_item(o, c.user, ("share",)) for o in c.pl("oid")]),
    "social/activity": lambda c: ok(items=[activity_item(o, c.user) for o in c.pl("oid")]),
    "social/reply": h_reply, "social/replyRemove": h_reply_remove, "social/vote": h_vote, "social/flagItem": h_flag,
    "social/block": lambda c: h_people(c, "blocks", True), "social/unblock": lambda c: h_people(c, "blocks", False),
    "social/follow": lambda c: h_people(c, "follows", True), "social/unfollow": lambda c: h_people(c, "follows", False),
    "social/blocks": lambda c: ok(items=[person_link(USERS[i]) for i in sorted(c.need()["blocks"]) if i in USERS]),
    "social/followers": lambda c: h_people_list(c, "followers"), "social/follows": lambda c: h_people_list(c, "follows"),
    "social/suggestedFollows": lambda c: h_people_list(c, "suggestedFollows"),
    "social/suggestedFollowsFromEmail": lambda c: h_people_list(c, "fromEmail"),
    "social/share": lambda c: h_share(c, False), "social/save": lambda c: h_share(c, True),
    "social/read": lambda c: h_read(c, True), "social/unread": lambda c: h_read(c, False),
    "social/compose": lambda c: h_compose(c, False), "social/shareWithComment": lambda c: h_compose(c, True),
    "social/reserveURL": lambda c: h_short(c, "reserve"), "social/shortenURL": lambda c: h_short(c, "url"),
    "social/lengthenURL": lambda c: h_short(c, "lengthen"), "social/shortenSection": lambda c: h_short(c, "section"),
    "social/unreadCount": lambda c: ok(unreadCount=sum(n["id"] not in c.need()["read"] for n in c.need()["notes"])),
    "social/registerNotification": lambda c: ok(), "social/unregisterNotification": lambda c: ok(),
    "social/sectionSearch": search, "social/recommendedTopics": h_topics,
    "social/getMyShareLists": lambda c: h_share_lists(c, c.p("service")),
    "social/destroy": h_item_destroy,
    "curator/createMagazine": h_mag_create, "curator/editMagazine": h_mag_edit,
    "curator/destroyMagazine": h_mag_destroy, "curator/moveMagazineAfterMagazine": h_mag_move,
    "curator/acceptContributorInvite": lambda c: h_contrib(c, "accept"),
    "curator/removeContributor": lambda c: h_contrib(c, "remove"),
    "curator/magazineContributors": lambda c: h_contrib(c, "list"),
    "curator/magazines": lambda c: h_mag_list(c, False), "curator/contributorMagazines": lambda c: h_mag_list(c, True),
    "users/sourceMagazineURL": lambda c: ok(result=next((m["remoteid"] for m in user_mags(c.need()) if any(
        ITEMS[i].get("sourceURL") == c.p("url") for i in m["items"])), None)),
    "flipboard/boards": lambda c: h_board(c, "list"), "flipboard/createBoard": lambda c: h_board(c, "create"),
    "flipboard/updateBoard": lambda c: h_board(c, "update"), "flipboard/deleteBoards": lambda c: h_board(c, "delete"),
    "flipboard/negativePreferences": lambda c: h_prefs(c, False),
    "flipboard/positivePreferences": lambda c: h_prefs(c, True),
}


def png(seed, w=240, h=160):
    d = hashlib.md5(seed.encode()).digest()
    row = b"\0" + bytes((d[0] // 2 + 96, d[1] // 2 + 96, d[2] // 2 + 96)) * w
    chunk = lambda t, b: struct.pack(">I", len(b)) + t + b + struct.pack(">I", zlib.crc32(t + b) & 0xffffffff)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b"")


def ad_server(c, action):
    ST["ad_calls"].append(dict({k: v[0] for k, v in c.q.items()}, path=action))
    if action == "query":
        return ok(ads=[ST["ad"]] if ST["ad"] else [])
    return ok() if action in ("impression", "click", "metric") else (404, {}, b"{}")


def admin(c, what, method):
    if method == "POST":
        value = json.loads(c.body or b"null")
        if what == "maintenance":
            ST["maintenance"] = bool(value and value.get("on"))
        elif what == "ad":
            ST["ad"], ST["ad_calls"] = value, []
        else:
            return 404, {}, b"{}"
    return ok(maintenance=ST["maintenance"], ad=ST["ad"], calls=ST["ad_calls"], crashes=ST["crashes"])


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def handle_any(self, method):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if (self.headers.get("Content-Encoding") or "").lower() == "deflate" and body:
            for wbits in (15, -15):
                try:
                    body = zlib.decompress(body, wbits)
                    break
                except zlib.error:
                    pass
        u = urlsplit(self.path)
        q = parse_qs(u.query, keep_blank_values=True)
        if "form-urlencoded" in (self.headers.get("Content-Type") or "") and body:
            for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items():
                q.setdefault(k, []).extend(v)
        c = Ctx(q, body, self.headers, "http://" + (self.headers.get("Host") or "127.0.0.1"))
        parts = u.path.split("/")
        try:
            with LOCK:
                res = self.route(c, parts, u.path, method)
        except Reply as r:
            res = r.value
        except Exception as e:  # a handler fault answers 500 like a server error, and is logged
            traceback.print_exc()
            res = (500, {}, json.dumps(fail("server error: %s" % e)).encode())
        self.send(c, res)

    def route(self, c, parts, path, method):
        if path.startswith("/__admin/"):
            return admin(c, parts[2], method)
        if path.startswith("/ad/"):
            return ad_server(c, parts[2])
        if path.startswith("/img/"):
            if parts[2] == "u" and IMAGES.get(parts[3], (0, None))[1] is not None:
                return 200, {"Content-Type": IMAGES[parts[3]][0]}, IMAGES[parts[3]][1]
            return 200, {"Content-Type": "image/png"}, png(parts[-1])
        if path.startswith("/section/"):
            sid = unquote(parts[2])
            meta, ids = section_feed(sid, c.user, {})
            if not meta:
                return 404, {}, b'{"success":false,"errormessage":"not found"}'
            rows = "".join('<li><a href="%s">%s</a></li>' % (html.escape(ITEMS[i].get("sourceURL") or ""),
                                                             html.escape(ITEMS[i]["title"] or ""))
                           for i in ids or [] if i in ITEMS)
            page = "<h1>%s</h1><ul>%s</ul>" % (html.escape(meta["title"]), rows)
            return 200, {"Content-Type": "text/html"}, page.encode()
        if "/".join(parts[1:3]) in PAGES:  # the account help page is asked for as /help/account/<uid>?...
            title, text = PAGES["/".join(parts[1:3])]
            return 200, {"Content-Type": "text/html"}, ("<html><body><h1>%s</h1><p>%s</p></body></html>" % (
                title, html.escape(text))).encode()
        if path.rstrip("/") in ("/usage", "/crash"):  # usage events and crash reports are accepted
            return ok()
        if path.startswith("/crash/api/2/apps/"):  # HockeyApp crash reports (form fields), answered 201 as it expects
            ST["crashes"].append({k: v[0] for k, v in c.q.items()})
            return 201, {}, b"{}"
        if "v1" not in parts:
            return 404, {}, b'{"success":false,"errormessage":"not found"}'
        v = parts.index("v1")
        if ST["maintenance"]:
            return 418, {"X-Flipboard-Reason": "The service is down for maintenance while it is updated. Please try again in a few minutes."}, b'{"success":false,"errormessage":"maintenance"}'
        if parts[v + 1] == "static":
            return h_static(c, parts[v + 2])
        key = "/".join(parts[v + 1:v + 3])
        if key == "social/subsections":
            return h_share_lists(c, parts[v + 3])
        fn = ROUTES.get(key)
        return fn(c) if fn else (404, {}, b'{"success":false,"errormessage":"unknown endpoint"}')

    def send(self, c, res):
        status, hdr = 200, {"Content-Type": "application/json"}
        if isinstance(res, tuple):
            status, extra, data = res
            hdr.update(extra)
        else:
            data = ("\n".join(json.dumps(x) for x in res) if isinstance(res, Stream) else json.dumps(res))
            data = data.replace("{base}", c.base).encode()
        self.send_response(status)
        hdr.update({"Content-Length": str(len(data)), "X-Flipboard-Server": "stand-in"})
        if c.p("jobid"):
            hdr["FL-JOB-ID"] = c.p("jobid")
        for k, v in hdr.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)


def main():
    global DATA
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--data", default=DATA, help="folder with seed.json and the static files")
    ap.add_argument("--maintenance", action="store_true", help="answer every API call with 418")
    a = ap.parse_args()
    DATA, ST["maintenance"] = a.data, a.maintenance
    load_seed()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print("PORT %d" % srv.server_address[1], flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
