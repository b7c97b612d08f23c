"""A stand-in for the model's week summary; not the real thing.

No model can be had here, so this parses a week prompt (plain text) and
computes the summary JSON object from it, so tests get a real, input-driven
answer instead of a canned one. Shared by model-server.py and agent-cli.
"""
import re

COMMIT = re.compile(r'^- ([0-9a-fA-F]{7,40}) (\d{4}-\d\d-\d\d) (.+?): "(.*)"( \(merge\))? \+(\d+) -(\d+)$')
FILE = re.compile(r'^\s+(added|modified|deleted|renamed) (.+?)(?: \(from (.+)\))? \+(\d+) -(\d+)$')
FOLDERS = re.compile(r'^\s+(\d+) files, by folder: (.*)$')
TOP = re.compile(r'^- (.+): (\d+) lines? in (\d+) commits?; (.*)$')
MARK = "The week, as before:"


def parse_week(text):
    """Parse a week prompt (or the part after MARK in a repair prompt)."""
    if MARK in text:
        text = text.split(MARK, 1)[1]
    week = {"start": "", "end": "", "before": "", "commits": [], "top": []}
    section, commit = "", None
    for line in text.splitlines():
        line = line.rstrip()
        m = re.match(r'^Timeline week (\S+) to (\S+)$', line)
        if m:
            week["start"], week["end"] = m.groups()
        elif line.startswith('The week before: "') and line.endswith('"'):
            week["before"] = line[len('The week before: "'):-1]
        elif line.startswith("## "):
            section, commit = line[3:].split(",")[0].split(" ")[0].lower(), None
        elif section == "commits":
            m = COMMIT.match(line)
            if m:
                sha, date, author, subject, merge, a, r = m.groups()
                commit = {"sha": sha, "date": date, "author": author, "subject": subject,
                          "merge": bool(merge), "added": int(a), "removed": int(r),
                          "files": [], "count": None, "folders": {}}
                week["commits"].append(commit)
                continue
            if commit is None:
                continue
            m = FILE.match(line)
            if m:
                status, path, old, a, r = m.groups()
                commit["files"].append({"status": status, "path": path, "from": old,
                                        "added": int(a), "removed": int(r)})
                continue
            m = FOLDERS.match(line)
            if m:
                commit["count"] = int(m.group(1))
                for name, n in re.findall(r'(.+?) \((\d+)\)(?:, |$)', m.group(2)):
                    commit["folders"][name] = int(n)
        elif section == "files":
            m = TOP.match(line)
            if m:
                week["top"].append({"path": m.group(1), "lines": int(m.group(2)),
                                    "commits": int(m.group(3)),
                                    "present": "depend on it now" in m.group(4)})
    return week


def _lines(c):
    return c["added"] + c["removed"]


def _ranked(commits):
    return sorted(commits, key=_lines, reverse=True)  # stable: first wins a tie


def _folder(path):
    return path.split("/")[0] if "/" in path else "(root)"


def first_sha(text):
    commits = parse_week(text)["commits"]
    return _ranked(commits)[0]["sha"] if commits else None


def summarize(text):
    week = parse_week(text)
    commits = week["commits"]
    ranked = _ranked(commits)
    authors = list(dict.fromkeys(c["author"] for c in commits))
    paths = {f["path"] for c in commits for f in c["files"]}
    dates = sorted({c["date"] for c in commits})
    add, rem = sum(c["added"] for c in commits), sum(c["removed"] for c in commits)
    if commits:
        story = (f"{len(commits)} commit{'s' * (len(commits) != 1)} by {len(authors)} "
                 f"author{'s' * (len(authors) != 1)} landed on {len(dates)} day"
                 f"{'s' * (len(dates) != 1)}, from {dates[0]} to {dates[-1]}. "
                 f"They touched {len(paths)} listed file{'s' * (len(paths) != 1)} "
                 f"(+{add} -{rem}).")
    else:
        story = f"No commits in the week {week['start']} to {week['end']}."
    engineering = [{
        "title": c["subject"] or "(no subject)",
        "why": f"{c['author']} changed {c['count'] or len(c['files'])} file"
               f"{'s' * ((c['count'] or len(c['files'])) != 1)} "
               f"(+{c['added']} -{c['removed']}).",
        "shas": [c["sha"]],
        "files": [f["path"] for f in c["files"][:5]],
    } for c in ranked[:5]]
    risks = [{"title": f"Deleted {f['path']}",
              "why": f"{c['author']} deleted it on {c['date']} (-{f['removed']}).",
              "shas": [c["sha"]], "files": [f["path"]]}
             for c in commits for f in c["files"] if f["status"] == "deleted"]
    people = []
    for name in authors:
        mine = [c for c in commits if c["author"] == name]
        folders = {}
        for c in mine:
            counts = c["folders"] or {}
            if not counts:
                for f in c["files"]:
                    counts[_folder(f["path"])] = counts.get(_folder(f["path"]), 0) + 1
            for k, n in counts.items():
                folders[k] = folders.get(k, 0) + n
        top = max(folders, key=folders.get) if folders else "(root)"
        people.append({"name": name, "about": f"{top} ({len(mine)} commit{'s' * (len(mine) != 1)})"})
    read_next = [{"path": t["path"], "why": f"changed {t['lines']} lines this week"}
                 for t in week["top"] if t["present"]][:3]
    return {"headline": ranked[0]["subject"] if ranked else "", "story": story,
            "product": [], "engineering": engineering, "decisions": [], "concepts": [],
            "impact": [], "risks": risks, "people": people, "readNext": read_next}
