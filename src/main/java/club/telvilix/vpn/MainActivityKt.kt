package club.telvilix.vpn
