# Stand-in written for this project: a small web of HTML pages and generated PNG images, served on any host.
import hashlib
import html
import re
import struct
import zlib

from common import Response, fold, load

PAGES = load("web.json")["pages"]


def png(name, width, height):
    """Vertical gradient between two colours drawn from the image name."""
    seed = hashlib.sha256(name.encode()).digest()
    top, bottom = seed[0:3], seed[3:6]
    rows = []
    for y in range(height):
        t = y / max(1, height - 1)
        colour = bytes(int(a + (b - a) * t) for a, b in zip(top, bottom))
        rows.append(b"\x00" + colour * width)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))


def page(host, title, body, status=200):
    e = html.escape
    links = "".join('<li><a href="/%s">%s</a></li>' % (p["slug"], e(p["title"])) for p in PAGES)
    doc = ('<!DOCTYPE html>\n<html lang="fr"><head><meta charset="utf-8"><title>%s</title></head><body>'
           '<header><a href="/">%s</a></header><nav><ul>%s</ul></nav><main>%s</main>'
           '<footer>%s — pages de démonstration</footer></body></html>\n') % (e(title), e(host), links, body, e(host))
    return Response(status, doc, "text/html; charset=utf-8")


def search_form(q=""):
    return ('<form action="/recherche" method="get"><label for="q">Rechercher</label>'
            '<input id="q" name="q" type="search" placeholder="Mots-clés" value="%s">'
            '<button type="submit">Chercher</button></form>' % html.escape(q))


def article(host, p):
    e = html.escape
    body = "<article><h1>%s</h1>" % e(p["title"])
    body += "".join("<p>%s</p>" % e(t) for t in p["paragraphs"])
    body += "".join('<figure><img src="/images/%s.png?w=320&amp;h=200" alt="%s"><figcaption>%s</figcaption>'
                    '</figure>' % (i, e(i), e(i.capitalize())) for i in p["images"])
    if p.get("form"):
        body += ('<form action="/contact" method="post"><input name="nom" placeholder="Votre nom">'
                 '<input name="email" type="email" aria-label="Adresse e-mail">'
                 '<select name="sujet"><option>Question</option><option>Suggestion</option></select>'
                 '<textarea name="message" placeholder="Votre message"></textarea>'
                 '<button type="submit">Envoyer</button></form>')
    return page(host, p["title"], body + "</article>")


def serve(req):
    host = req.host or "localhost"
    path = req.path.rstrip("/") or "/"
    image = re.fullmatch(r"/images/([\w-]+)\.png", path)
    if image:
        try:
            w = max(1, min(512, int(req.query.get("w", "160"))))
            h = max(1, min(512, int(req.query.get("h", "120"))))
        except ValueError:
            return Response(400, "Dimensions invalides", "text/plain; charset=utf-8")
        return Response(200, png(image.group(1), w, h), "image/png", headers={"Cache-Control": "max-age=3600"})
    if path == "/":
        intro = "<h1>Bienvenue sur %s</h1><p>%d articles pratiques à lire.</p>" % (html.escape(host), len(PAGES))
        return page(host, "Accueil — " + host, intro + search_form())
    if path == "/recherche":
        q = req.query.get("q", "").strip()
        terms = fold(q).split()
        hits = [p for p in PAGES if terms and all(t in fold(p["title"] + " " + " ".join(p["paragraphs"]))
                                                  for t in terms)]
        items = "".join('<li><a href="/%s">%s</a></li>' % (p["slug"], html.escape(p["title"])) for p in hits)
        body = "<h1>Recherche : %s</h1><p>%d résultat%s.</p><ol>%s</ol>%s" % (
            html.escape(q), len(hits), "s" if len(hits) > 1 else "", items, search_form(q))
        return page(host, "Recherche — " + q, body)
    if path == "/contact" and req.method == "POST":
        name = req.form().get("nom", "").strip() or "anonyme"
        return page(host, "Message reçu", "<h1>Merci %s</h1><p>Votre message de %d caractères est bien reçu.</p>"
                    % (html.escape(name), len(req.form().get("message", ""))))
    slug = path.lstrip("/").removesuffix(".html")
    for p in PAGES:
        if p["slug"] == slug:
            return article(host, p)
    return page(host, "Page introuvable", "<h1>Page introuvable</h1><p>Aucune page à l'adresse %s.</p>"
                % html.escape(req.path), 404)
