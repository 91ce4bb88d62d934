# Stand-in written for this project: a chat model speaking Ollama /api/chat and OpenAI /chat/completions.
"""The reply is computed from the request:
- the last message is a tool result: the reply quotes the results of the last tool round;
- the last user message names one of the request's tools followed by a JSON object
  (e.g. `meteo {"ville":"Paris"}`): one tool call per such mention, with those arguments;
- otherwise an echo of the last user message with its word count.
A model whose name starts with "fail" is refused with an HTTP error; "fail-stream" fails mid-stream."""
import hashlib
import json
import re
import time
from datetime import datetime, timezone

from common import Response, json_response


def text_of(message):
    content = message.get("content")
    if isinstance(content, list):  # OpenAI content parts
        return " ".join(p.get("text", "") for p in content if isinstance(p, dict))
    return content if isinstance(content, str) else ""


def tool_names(tools):
    names = []
    for tool in tools or []:
        function = tool.get("function") if isinstance(tool, dict) else None
        if isinstance(function, dict) and isinstance(function.get("name"), str):
            names.append(function["name"])
    return names


def find_calls(text, names):
    """Every `name {json object}` in [text], in order of appearance."""
    decoder, calls = json.JSONDecoder(), []
    for name in sorted(names, key=len, reverse=True):
        for m in re.finditer(r"(?<![\w-])%s\s*(?=\{)" % re.escape(name), text):
            if any(start <= m.start() < end for start, end, _, _ in calls):
                continue
            try:
                args, end = decoder.raw_decode(text, m.end())
            except ValueError:
                continue
            if isinstance(args, dict):
                calls.append((m.start(), end, name, json.dumps(args, ensure_ascii=False)))
    return [(name, args) for _, _, name, args in sorted(calls)]


def answer(messages, tools):
    """("text", reply) or ("calls", [(name, arguments)])."""
    if messages[-1].get("role") == "tool":
        results, names = [], {}
        for m in messages:
            for call in m.get("tool_calls") or []:
                names[call.get("id")] = (call.get("function") or {}).get("name")
        for m in reversed(messages):
            if m.get("role") != "tool":
                break
            results.insert(0, "Résultat de l'outil %s : « %s »" % (names.get(m.get("tool_call_id")) or "inconnu",
                                                                   text_of(m).strip()))
        return "text", "\n".join(results)
    user = next((text_of(m) for m in reversed(messages) if m.get("role") == "user"), "").strip()
    calls = find_calls(user, tool_names(tools))
    if calls:
        return "calls", calls
    if not user:
        return "text", "Je n'ai reçu aucun message à traiter."
    words = len(re.findall(r"\w+(?:['’-]\w+)*", user))
    return "text", "Tu m'as écrit %d mot%s. Je reprends : « %s »" % (words, "s" if words > 1 else "", user)


def pieces(text):
    return re.findall(r"\s*\S+", text) or [text]


def check(req):
    """(body, None) for a servable chat request, else (None, error response)."""
    body = req.json()
    if req.method != "POST":
        return None, ("method not allowed", 405)
    if not isinstance(body, dict):
        return None, ("invalid JSON body", 400)
    messages = body.get("messages")
    if not isinstance(messages, list) or not messages or not all(isinstance(m, dict) for m in messages):
        return None, ("messages must be a non-empty list of objects", 400)
    model = body.get("model")
    if not isinstance(model, str) or not model.strip():
        return None, ("model is required", 400)
    if model.startswith("fail") and model != "fail-stream":
        return None, ("model \"%s\" not found" % model, 404)
    return body, None


def ollama_chat(req):
    body, error = check(req)
    if error:  # Ollama's own error shape: {"error": "..."}
        return json_response({"error": error[0]}, error[1])
    model = body["model"]
    _, reply = answer(body["messages"], None)  # the app sends no tools to Ollama
    stamp = datetime.now(timezone.utc).isoformat().replace("+00:00", "Z")
    done = {"model": model, "created_at": stamp, "message": {"role": "assistant", "content": ""},
            "done": True, "done_reason": "stop", "eval_count": len(pieces(reply))}
    if body.get("stream") is False:
        done["message"]["content"] = reply
        return json_response(done)

    def stream():
        for i, piece in enumerate(pieces(reply)):
            if model == "fail-stream" and i == 2:
                yield json.dumps({"error": "le modèle s'est arrêté en cours de réponse"}).encode() + b"\n"
                return
            chunk = {"model": model, "created_at": stamp,
                     "message": {"role": "assistant", "content": piece}, "done": False}
            yield json.dumps(chunk, ensure_ascii=False).encode("utf-8") + b"\n"
        yield json.dumps(done, ensure_ascii=False).encode("utf-8") + b"\n"

    return Response(200, ctype="application/x-ndjson", stream=stream())


def openai_error(message, status, kind="invalid_request_error"):
    return json_response({"error": {"message": message, "type": kind, "code": status}}, status)


def openai_chat(req):
    auth = req.headers.get("Authorization", "")
    if not auth.startswith("Bearer ") or not auth[7:].strip():
        return openai_error("No auth credentials found", 401, "authentication_error")
    body, error = check(req)
    if error:
        return openai_error(error[0], error[1])
    model, tools = body["model"], body.get("tools")
    if tools is not None and not isinstance(tools, list):
        return openai_error("tools must be a list", 400)
    kind, result = answer(body["messages"], tools)
    seed = hashlib.sha1(req.body).hexdigest()
    base = {"id": "chatcmpl-" + seed[:24], "object": "chat.completion.chunk", "created": int(time.time()),
            "model": model}
    calls = [{"id": "call_%s_%d" % (seed[:12], i), "type": "function",
              "function": {"name": name, "arguments": args}} for i, (name, args) in enumerate(result)] \
        if kind == "calls" else []
    finish = "tool_calls" if calls else "stop"
    if body.get("stream") is not True:
        message = {"role": "assistant", "content": None if calls else result}
        if calls:
            message["tool_calls"] = calls
        return json_response(dict(base, object="chat.completion",
                                  choices=[{"index": 0, "message": message, "finish_reason": finish}]))

    def frame(delta, reason=None):
        chunk = dict(base, choices=[{"index": 0, "delta": delta, "finish_reason": reason}])
        return b"data: " + json.dumps(chunk, ensure_ascii=False).encode("utf-8") + b"\n\n"

    def stream():
        yield frame({"role": "assistant", "content": ""})
        for i, call in enumerate(calls):  # name once, then the arguments in small pieces
            yield frame({"tool_calls": [{"index": i, "id": call["id"], "type": "function",
                                         "function": {"name": call["function"]["name"], "arguments": ""}}]})
            args = call["function"]["arguments"]
            for k in range(0, len(args), 7):
                yield frame({"tool_calls": [{"index": i, "function": {"arguments": args[k:k + 7]}}]})
        for i, piece in enumerate([] if calls else pieces(result)):
            if model == "fail-stream" and i == 2:
                yield b"data: " + json.dumps({"error": {"message": "le modèle s'est arrêté en cours de réponse",
                                                        "code": 502}}).encode() + b"\n\n"
                return
            yield frame({"content": piece})
        yield frame({}, finish)
        yield b"data: [DONE]\n\n"

    return Response(200, ctype="text/event-stream; charset=utf-8", stream=stream())
