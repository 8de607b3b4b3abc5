package club.telvilix.vpn.ui

// Connection test: idle→testing→done; error.
enum class TestState { IDLE, TESTING, DONE, ERROR }
