package club.telvilix.vpn.data

/**
 * ShadowPath configuration.
 */
data class ShadowPathConfig(
    /** Whether ShadowPath failover is active. */
    val enabled: Boolean = false,

    /** Backup server pool for failover. */
    val backup_pool: List<ServerEndpoint> = DEFAULT_SHADOWPATH_BACKUP_POOL,

    /** Maximum number of backup servers to keep warm. */
    val max_active_backups: Int = 3,

    /** Cascade strategy; defaults to rtt_weighted. */
    val cascade_strategy: String = "rtt_weighted",
) {
    companion object {
        /**
         * Every field is at its default, so failover is disabled.
         */
        fun default(): ShadowPathConfig = ShadowPathConfig()

        /**
         * This is the same list as the constructor default for backup_pool.
         */
        val defaultBackupPool: List<ServerEndpoint> = DEFAULT_SHADOWPATH_BACKUP_POOL
    }
}
