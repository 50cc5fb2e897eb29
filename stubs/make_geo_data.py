#!/usr/bin/env python3
# Stand-in data: writes bin/geoip.dat and bin/geosite.dat next to this script, holding only the geo lists
# that the built-in routing presets name, in the protobuf layout v2ray 4.34 reads (GeoIPList, GeoSiteList).
# The real geo data comes with the xray core; Debian's v2ray ships none. Usage: make_geo_data.py [FOLDER]
import ipaddress
import os
import sys

FOLDER = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "bin")

GEOIP = {
    "PRIVATE": ["10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8", "169.254.0.0/16",
                "::1/128", "fc00::/7", "fe80::/10"],
    # 127.0.86.0/24 stands for Chinese addresses so that a try on loopback can reach them.
    "CN": ["223.5.5.0/24", "127.0.86.0/24"],
}

# Domain type 2 ("Domain") matches the name and its subdomains.
GEOSITE = {
    "CN": ["cn", "cn.example"],
    "GEOLOCATION-CN": ["baidu.com", "qq.com", "cn.example"],
    "CATEGORY-ADS": ["ads.example", "doubleclick.net"],
}


def varint(n):
    out = bytearray()
    while True:
        byte = n & 0x7F
        n >>= 7
        out.append(byte | (0x80 if n else 0))
        if not n:
            return bytes(out)


def field(number, payload):
    """A length-delimited field (wire type 2)."""
    return varint(number << 3 | 2) + varint(len(payload)) + payload


def number_field(number, value):
    """A varint field (wire type 0)."""
    return varint(number << 3) + varint(value)


def cidr(text):
    net = ipaddress.ip_network(text)
    return field(1, net.network_address.packed) + number_field(2, net.prefixlen)


def geoip_list():
    return b"".join(field(1, field(1, code.encode()) + b"".join(field(2, cidr(c)) for c in cidrs))
                    for code, cidrs in GEOIP.items())


def geosite_list():
    return b"".join(field(1, field(1, code.encode()) + b"".join(field(2, number_field(1, 2) + field(2, d.encode()))
                                                               for d in domains))
                    for code, domains in GEOSITE.items())


if __name__ == "__main__":
    os.makedirs(FOLDER, exist_ok=True)
    for name, data in (("geoip.dat", geoip_list()), ("geosite.dat", geosite_list())):
        with open(os.path.join(FOLDER, name), "wb") as f:
            f.write(data)
        print("wrote", os.path.join(FOLDER, name), len(data), "bytes")
