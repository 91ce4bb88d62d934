# Stand-in written for this project: starts the proxy and the direct LLM listeners, routes every request.
import os
import signal
import sys
import threading

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import llm  # noqa: E402
import tools  # noqa: E402
import web  # noqa: E402
from common import Server  # noqa: E402
from tls import TRUSTSTORE_PASSWORD, Tls  # noqa: E402

HOSTS = {
    "geocoding-api.open-meteo.com": tools.geocoding,
    "api.open-meteo.com": tools.forecast,
    "nominatim.openstreetmap.org": tools.reverse,
    "photon.komoot.io": tools.photon,
}


def dispatch(req):
    """Chat endpoints by path on any host, then the tool hosts, then the small web."""
    name = req.path.rsplit("/", 1)[-1]
    if req.path.endswith("/api/chat"):
        return llm.ollama_chat(req)
    if req.path.endswith("/chat/completions"):
        return llm.openai_chat(req)
    if name == "api_auth.php":
        return tools.cloud_auth_refused(req)
    if name == "mcp.php":
        return tools.cloud_mcp_refused(req)
    if name.endswith("_search.php") or req.host.startswith("search."):
        return tools.search_refused(req)
    if req.host.endswith("api.radio-browser.info") and req.path.startswith("/json/stations/search"):
        return tools.stations(req)
    if req.host in HOSTS:
        return HOSTS[req.host](req)
    return web.serve(req)


def main():
    folder = os.path.abspath(os.environ.get("STUB_DIR", "target/stubs"))
    proxy_port = int(os.environ.get("STUB_PROXY_PORT", "18080"))
    ollama_port = int(os.environ.get("STUB_OLLAMA_PORT", "11434"))
    openai_port = int(os.environ.get("STUB_OPENAI_PORT", "18443"))
    os.makedirs(folder, exist_ok=True)
    tls = Tls(folder)
    servers = [Server(proxy_port, dispatch, tls), Server(ollama_port, dispatch, tls),
               Server(openai_port, dispatch, tls, tls.context_for("localhost"))]
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()

    options = ("-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort={p} -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort={p} "
               "-Djavax.net.ssl.trustStore={t} -Djavax.net.ssl.trustStorePassword={pw} "
               "-Djavax.net.ssl.trustStoreType=PKCS12").format(p=proxy_port, t=tls.truststore, pw=TRUSTSTORE_PASSWORD)
    with open(os.path.join(folder, "endpoints.txt"), "w") as f:
        f.write("OLLAMA_BASE_URL=http://127.0.0.1:%d\nOPENAI_BASE_URL=https://localhost:%d\nPROXY=127.0.0.1:%d\n"
                "CA=%s\n" % (ollama_port, openai_port, proxy_port, tls.ca_pem))
    with open(os.path.join(folder, "jvm-options.txt.tmp"), "w") as f:
        f.write(options + "\n")
    os.replace(os.path.join(folder, "jvm-options.txt.tmp"), os.path.join(folder, "jvm-options.txt"))
    sys.stderr.write("stand-in servers ready: proxy %d, ollama %d, openai %d\n" % (proxy_port, ollama_port,
                                                                                   openai_port))
    sys.stderr.flush()

    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    while not stop.wait(1):
        pass
    for server in servers:
        server.shutdown()
        server.server_close()


if __name__ == "__main__":
    main()
