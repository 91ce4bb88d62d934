# Stand-in written for this project: local CA, per-host certificates and the JVM trust store (openssl, keytool).
import ipaddress
import os
import secrets
import ssl
import subprocess
import threading

TRUSTSTORE_PASSWORD = "changeit"


def run(*args, stdin=None):
    subprocess.run(args, input=stdin, check=True, capture_output=True)


class Tls:
    def __init__(self, folder):
        self.folder = folder
        self.certs = os.path.join(folder, "certs")
        self.ca_key, self.ca_pem = self.path("ca.key"), self.path("ca.pem")
        self.leaf_key = self.path("leaf.key")
        self.truststore = self.path("truststore.p12")
        self.lock = threading.Lock()
        self.contexts = {}
        os.makedirs(self.certs, exist_ok=True)
        if not os.path.exists(self.ca_pem):
            for name in os.listdir(self.certs):
                os.remove(os.path.join(self.certs, name))
            if os.path.exists(self.truststore):
                os.remove(self.truststore)
            run("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
                "-nodes", "-keyout", self.ca_key, "-out", self.ca_pem, "-days", "3650",
                "-subj", "/CN=Stand-in local CA/O=Stand-in servers",
                "-addext", "basicConstraints=critical,CA:TRUE",
                "-addext", "keyUsage=critical,keyCertSign,cRLSign")
        if not os.path.exists(self.leaf_key):
            run("openssl", "genpkey", "-algorithm", "EC", "-pkeyopt", "ec_paramgen_curve:P-256",
                "-out", self.leaf_key)
        if not os.path.exists(self.truststore):
            run("keytool", "-importcert", "-noprompt", "-alias", "stand-in-ca", "-file", self.ca_pem,
                "-keystore", self.truststore, "-storetype", "PKCS12", "-storepass", TRUSTSTORE_PASSWORD)

    def path(self, name):
        return os.path.join(self.folder, name)

    def cert_for(self, host):
        """Certificate for [host] signed by the local CA, made once and kept on disk."""
        pem = os.path.join(self.certs, host.replace(":", "_") + ".pem")
        if os.path.exists(pem):
            return pem
        try:
            ipaddress.ip_address(host)
            san = "IP:" + host
        except ValueError:
            san = "DNS:" + host
        if host == "localhost":
            san += ",IP:127.0.0.1,IP:::1"
        ext = pem + ".ext"
        with open(ext, "w") as f:
            f.write("basicConstraints=critical,CA:FALSE\nkeyUsage=critical,digitalSignature\n"
                    "extendedKeyUsage=serverAuth\nsubjectAltName=%s\n" % san)
        csr = subprocess.run(["openssl", "req", "-new", "-key", self.leaf_key, "-subj", "/CN=" + host],
                             check=True, capture_output=True).stdout
        run("openssl", "x509", "-req", "-CA", self.ca_pem, "-CAkey", self.ca_key,
            "-set_serial", str(secrets.randbits(62)), "-days", "825", "-sha256",
            "-extfile", ext, "-out", pem + ".tmp", stdin=csr)
        os.remove(ext)
        os.replace(pem + ".tmp", pem)
        return pem

    def context_for(self, host):
        with self.lock:
            if host not in self.contexts:
                ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
                ctx.load_cert_chain(self.cert_for(host), self.leaf_key)
                ctx.set_alpn_protocols(["http/1.1"])
                self.contexts[host] = ctx
            return self.contexts[host]
