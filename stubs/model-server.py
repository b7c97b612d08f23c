"""A stand-in for an OpenAI-compatible model server; not the real thing.

The project's model cannot be had here, so this serves /v1/chat/completions
on 127.0.0.1 and answers from the week prompt itself: first a git_show tool
call (when that tool is offered), then the summary computed by week_summary.
Usage: python3 stubs/model-server.py PORT
"""
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from week_summary import first_sha, summarize  # noqa: E402


def _text(content):
    if isinstance(content, list):
        return "\n".join(p.get("text", "") for p in content if isinstance(p, dict))
    return content or ""


def answer(req):
    msgs = req.get("messages") or []
    text = "\n".join(_text(m.get("content")) for m in msgs if m.get("role") == "user")
    names = {(t.get("function") or {}).get("name") for t in req.get("tools") or []}
    sha = first_sha(text)
    if "git_show" in names and sha and not any(m.get("role") == "tool" for m in msgs):
        call = {"id": "call_1", "type": "function",
                "function": {"name": "git_show", "arguments": json.dumps({"sha": sha})}}
        msg, finish, log = {"role": "assistant", "content": None, "tool_calls": [call]}, \
            "tool_calls", f"tool call git_show {sha[:8]}"
    else:
        summary = summarize(text)
        msg, finish, log = {"role": "assistant", "content": json.dumps(summary)}, \
            "stop", f"summary: {summary['headline']}"
    used = len(json.dumps(msgs)) // 4
    made = len(json.dumps(msg)) // 4
    return {"id": f"chatcmpl-{time.time_ns()}", "object": "chat.completion",
            "created": int(time.time()), "model": req.get("model", ""),
            "choices": [{"index": 0, "message": msg, "finish_reason": finish}],
            "usage": {"prompt_tokens": used, "completion_tokens": made,
                      "total_tokens": used + made}}, log


class Handler(BaseHTTPRequestHandler):
    def _send(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not self.path.split("?")[0].rstrip("/").endswith("/chat/completions"):
            return self._send(404, {"error": {"message": "not found"}})
        try:
            body, log = answer(json.loads(data or b"{}"))
        except (ValueError, AttributeError) as e:
            return self._send(400, {"error": {"message": f"bad request: {e}"}})
        print(log, file=sys.stderr, flush=True)
        self._send(200, body)

    def do_GET(self):
        self._send(404, {"error": {"message": "not found"}})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1])
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"model stand-in on http://127.0.0.1:{port}/v1", file=sys.stderr, flush=True)
    server.serve_forever()
