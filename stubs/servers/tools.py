# Stand-in written for this project: weather, geocoding, place search, radio directory and the refusing paid services.
import hashlib
import math
import time
import uuid
from datetime import datetime, timedelta
from zoneinfo import ZoneInfo

from common import distance_km, fold, json_response, load

PLACES = load("places.json")["places"]
POIS = load("pois.csv")
STATIONS = load("stations.json")["stations"]
STOPWORDS = {"de", "du", "des", "la", "le", "les", "l", "d", "a", "au", "aux", "un", "une", "et", "pour"}


def number(query, key):
    try:
        value = float(query[key])
    except (KeyError, ValueError):
        return None
    return value if math.isfinite(value) else None


def nearest_place(lat, lon):
    return min(PLACES, key=lambda p: distance_km(lat, lon, p["latitude"], p["longitude"]))


def noise(*parts):
    """Deterministic value in [0, 1) from the parts."""
    digest = hashlib.sha256(repr(parts).encode()).digest()
    return int.from_bytes(digest[:8], "big") / 2 ** 64


# --- open-meteo -------------------------------------------------------------------------------

def geocoding(req):
    name = fold(req.query.get("name", "")).strip()
    try:
        count = max(1, min(100, int(req.query.get("count", "10"))))
    except ValueError:
        return json_response({"error": True, "reason": "Parameter 'count' must be an integer"}, 400)
    out = {"generationtime_ms": 0.4}
    if len(name) < 2:
        return json_response(out)
    found = [p for p in PLACES if fold(p["name"]).startswith(name)
             or any(w.startswith(name) for w in fold(p["name"]).replace("-", " ").split())]
    found.sort(key=lambda p: -p["population"])
    if found:
        out["results"] = [{"id": 2900000 + PLACES.index(p), "name": p["name"], "latitude": p["latitude"],
                           "longitude": p["longitude"], "elevation": p["elevation"], "feature_code": "PPL",
                           "country_code": p["country_code"], "timezone": p["timezone"],
                           "population": p["population"], "postcodes": [p["postcode"]],
                           "country": p["country"], "admin1": p["admin1"]} for p in found[:count]]
    return json_response(out)


WEATHER_VARIABLES = {"temperature_2m": "°C", "weather_code": "wmo code", "precipitation": "mm",
                     "wind_speed_10m": "km/h"}


def weather_at(lat, lon, moment):
    """Temperature from latitude, season and hour; sky, rain and wind from a per-3-hours draw."""
    day = moment.timetuple().tm_yday
    season = -math.cos(2 * math.pi * (day - 15) / 365.25) * (1 if lat >= 0 else -1)
    temp = 13 - 0.6 * (abs(lat) - 45) + 9 * season + 5 * math.sin(2 * math.pi * (moment.hour - 9) / 24)
    draw = noise(round(lat, 2), round(lon, 2), moment.date().isoformat(), moment.hour // 3)
    temp += 4 * (noise(round(lat, 2), round(lon, 2), moment.date().isoformat()) - 0.5)
    bands = [(0.35, 0), (0.5, 2), (0.65, 3), (0.7, 45), (0.8, 61), (0.88, 80), (0.94, 63), (1.0, 95)]
    code = next(c for limit, c in bands if draw < limit)
    if code in (61, 63, 80) and temp < 1:
        code = 71
    rain = round((draw - 0.7) * 12, 1) if code in (61, 63, 71, 80, 95) else 0.0
    wind = round(6 + 45 * noise(round(lat, 2), round(lon, 2), moment.date().isoformat(), "vent")
                 * (1.4 if code == 95 else 1.0), 1)
    return {"temperature_2m": round(temp, 1), "weather_code": code, "precipitation": rain,
            "wind_speed_10m": wind}


def forecast(req):
    lat, lon = number(req.query, "latitude"), number(req.query, "longitude")
    if lat is None or lon is None or abs(lat) > 90 or abs(lon) > 180:
        return json_response({"error": True, "reason": "Latitude and longitude are required and must be valid"}, 400)
    try:
        days = int(req.query.get("forecast_days", "7"))
    except ValueError:
        days = -1
    if not 0 <= days <= 16:
        return json_response({"error": True, "reason": "Forecast days is invalid. Allowed range 0 to 16."}, 400)
    variables = [v for v in req.query.get("hourly", "").split(",") if v]
    unknown = [v for v in variables if v not in WEATHER_VARIABLES]
    if unknown:
        return json_response({"error": True, "reason": "Cannot initialize WeatherVariable from invalid String "
                                                       "value %s" % unknown[0]}, 400)
    zone_name = req.query.get("timezone", "GMT")
    if zone_name == "auto":
        near = nearest_place(lat, lon)
        zone_name = near["timezone"] if distance_km(lat, lon, near["latitude"], near["longitude"]) < 400 else "GMT"
    try:
        zone = ZoneInfo(zone_name)
    except (ValueError, KeyError, OSError):
        return json_response({"error": True, "reason": "Invalid timezone %s" % zone_name}, 400)
    now = datetime.now(zone)
    midnight = now.replace(hour=0, minute=0, second=0, microsecond=0, tzinfo=None)
    hours = [midnight + timedelta(hours=h) for h in range(24 * days)]
    out = {"latitude": round(lat, 4), "longitude": round(lon, 4), "generationtime_ms": 0.3,
           "utc_offset_seconds": int(now.utcoffset().total_seconds()), "timezone": zone_name,
           "timezone_abbreviation": now.tzname(), "elevation": nearest_place(lat, lon)["elevation"]}
    if variables:
        table = [weather_at(lat, lon, h) for h in hours]
        out["hourly_units"] = dict({"time": "iso8601"}, **{v: WEATHER_VARIABLES[v] for v in variables})
        out["hourly"] = dict({"time": [h.strftime("%Y-%m-%dT%H:%M") for h in hours]},
                             **{v: [row[v] for row in table] for v in variables})
    return json_response(out)


# --- OpenStreetMap: nominatim reverse and photon search -----------------------------------------

def reverse(req):
    lat, lon = number(req.query, "lat"), number(req.query, "lon")
    if lat is None or lon is None:
        return json_response({"error": "Parameter 'lat' and 'lon' are required."}, 400)
    p = nearest_place(lat, lon)
    if distance_km(lat, lon, p["latitude"], p["longitude"]) > 30:
        return json_response({"error": "Unable to geocode"})
    kind = "city" if p["population"] >= 100000 else "town" if p["population"] >= 5000 else "village"
    address = {kind: p["name"], "state": p["admin1"], "postcode": p["postcode"], "country": p["country"],
               "country_code": p["country_code"].lower()}
    return json_response({"place_id": 100000 + PLACES.index(p), "licence": "Stand-in data", "osm_type": "relation",
                          "lat": str(p["latitude"]), "lon": str(p["longitude"]), "addresstype": kind,
                          "name": p["name"], "address": address,
                          "display_name": ", ".join([p["name"], p["admin1"], p["postcode"], p["country"]])})


def words(text):
    return [w for w in fold(text).replace("'", " ").replace("-", " ").split() if w not in STOPWORDS]


def photon(req):
    q = req.query.get("q", "").strip()
    if not q:
        return json_response({"message": "missing search term 'q': /?q=berlin"}, 400)
    try:
        limit = max(1, min(50, int(req.query.get("limit", "15"))))
    except ValueError:
        return json_response({"message": "invalid parameter 'limit'"}, 400)
    wanted = words(q)
    matches = [(i, poi) for i, poi in enumerate(POIS)
               if wanted and all(any(h.startswith(w) or w.startswith(h) for h in words(
                   poi["name"] + " " + poi["tags"] + " " + poi["city"]) if len(h) > 2) for w in wanted)]
    lat, lon = number(req.query, "lat"), number(req.query, "lon")
    if lat is not None and lon is not None:
        matches.sort(key=lambda m: distance_km(lat, lon, float(m[1]["latitude"]), float(m[1]["longitude"])))
    features = []
    for i, poi in matches[:limit]:
        props = {"osm_type": "N", "osm_id": 7000000 + i, "osm_key": "amenity", "osm_value": poi["category"],
                 "type": "house", "countrycode": "FR", "country": "France"}
        props.update({k: poi[k] for k in ("name", "street", "housenumber", "postcode", "city", "state") if poi[k]})
        features.append({"type": "Feature", "properties": props,
                         "geometry": {"type": "Point",
                                      "coordinates": [float(poi["longitude"]), float(poi["latitude"])]}})
    return json_response({"type": "FeatureCollection", "features": features})


# --- radio directory ----------------------------------------------------------------------------

def stations(req):
    tags = [t.strip().lower() for t in req.query.get("tagList", "").split(",") if t.strip()]
    rows = [s for s in STATIONS if all(t in s["tags"].lower().split(",") for t in tags)]
    if req.query.get("hidebroken", "false") == "true":
        rows = [s for s in rows if s["lastcheckok"] == 1]
    order = req.query.get("order", "name")
    if order in ("name", "votes", "bitrate", "country"):
        rows.sort(key=lambda s: s[order] if order != "name" else s["name"].lower(),
                  reverse=req.query.get("reverse", "false") == "true")
    try:
        offset, limit = int(req.query.get("offset", "0")), int(req.query.get("limit", "100000"))
    except ValueError:
        return json_response({"error": "invalid offset or limit"}, 400)
    out = []
    for s in rows[offset:offset + limit]:
        out.append(dict(s, stationuuid=str(uuid.uuid5(uuid.NAMESPACE_URL, s["url_resolved"])),
                        url=s["url_resolved"], homepage="", favicon="", state="", clickcount=s["votes"] // 3,
                        lastchangetime=time.strftime("%Y-%m-%d %H:%M:%S")))
    return json_response(out)


# --- paid services: every account is refused -----------------------------------------------------

def search_refused(req):
    """Web search / news / account check of a paid subscription: no account has one here."""
    body = req.json()
    if req.method != "POST" or not isinstance(body, dict):
        return json_response({"error": "Requête invalide : JSON attendu en POST."}, 400)
    login = str(body.get("login") or "").strip()
    if not login or not str(body.get("passe") or "").strip():
        return json_response({"error": "Identifiant ou mot de passe manquant."}, 403)
    return json_response({"error": "Compte « %s » : aucun abonnement actif, accès refusé." % login}, 403)


def cloud_auth_refused(req):
    """Sign-in of the paid cloud: every sign-in is refused, so no token is ever issued."""
    form = req.form() if req.method == "POST" else {}
    user = form.get("user_id", "").strip()
    if not user or not form.get("password", "").strip():
        return json_response({"error": "Identifiant et mot de passe requis."}, 400)
    return json_response({"error": "Connexion refusée pour « %s » : aucun abonnement Nubelia Drive actif." % user},
                         403)


def cloud_mcp_refused(req):
    """Tools behind the sign-in: no token was ever issued, so every bearer is unknown."""
    body = req.json()
    call_id = body.get("id") if isinstance(body, dict) else None
    has_bearer = req.headers.get("Authorization", "").startswith("Bearer ")
    message = "Jeton inconnu ou expiré." if has_bearer else "Authentification requise."
    return json_response({"jsonrpc": "2.0", "id": call_id, "error": {"code": -32001, "message": message}}, 401)
