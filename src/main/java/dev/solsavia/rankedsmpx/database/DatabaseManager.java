/*
 * Sets up a pooled JDBC data source for either MySQL or a SQLite file, creates and migrates the
 * plugin's tables, and runs the plugin's rank blacklist and rank history queries. initialize must
 * run first: it fixes the SQL dialect flag, builds the HikariCP pool and creates the schema, and
 * every later query depends on that pool. Reads borrow a connection through getConnection, which
 * also runs a periodic health check. Writes go through executeUpdate or executeBatch, which retry
 * connection acquisition and report failures only in the log, never to the caller. Query methods
 * return false or an empty list when the database cannot be reached.
 */
package dev.solsavia.rankedsmpx.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.managers.ConfigManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns the single Hikari pool for the plugin. Each public query method borrows its own connection
 * and closes it in a finally block, so callers never hold connections between calls.
 */
public class DatabaseManager {

    private final RankedSMPXPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Null until initialize builds the pool. It is closed by close; getConnection returns null in
     * both of those states.
     */
    private HikariDataSource dataSource;
    /**
     * Set by initialize from database.type. Only "mysql", in any letter case, selects MySQL; every
     * other value, including the default, selects SQLite. The flag picks the DDL and upsert syntax
     * used below.
     */
    private boolean isMySql;
    /**
     * Epoch milliseconds of the last health check. Because it starts at 0, the first getConnection
     * call always runs a check.
     */
    private long lastHealthCheck = 0;
    /**
     * 5 minutes, which is 300000 ms.
     */
    private static final long HEALTH_CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(5);
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 1000;
    /**
     * In seconds, because JDBC Statement.setQueryTimeout takes seconds.
     */
    private static final int QUERY_TIMEOUT = 30;

    public DatabaseManager(@NotNull RankedSMPXPlugin plugin, @NotNull ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Returns true only when the pool is built, a test connection validates and all tables exist.
     * Any exception, including a failed table creation, is logged and turned into false rather
     * than thrown.
     */
    public boolean initialize() {
        try {
            String type = configManager.getConfig().getString("database.type", "sqlite");
            isMySql = type.equalsIgnoreCase("mysql");

            HikariConfig config = new HikariConfig();

            // MySQL reads host, port, schema, credentials and pool sizing from config with the
            // defaults shown. Connection keepalive, the test query and the validation timeout are
            // fixed values.
            if (isMySql) {
                String host = configManager.getConfig().getString("database.mysql.host", "localhost");
                int port = configManager.getConfig().getInt("database.mysql.port", 3306);
                String database = configManager.getConfig().getString("database.mysql.database", "rankedsmp");
                String username = configManager.getConfig().getString("database.mysql.username", "root");
                String password = configManager.getConfig().getString("database.mysql.password", "password");

                String jdbcUrl = String.format(
                        "jdbc:mysql://%s:%d/%s?useSSL=false&allowPublicKeyRetrieval=true&" +
                                "serverTimezone=UTC&cachePrepStmts=true&useServerPrepStmts=true&" +
                                "rewriteBatchedStatements=true&tcpKeepAlive=true&socketTimeout=60000",
                        host, port, database);

                config.setJdbcUrl(jdbcUrl);
                config.setUsername(username);
                config.setPassword(password);
                config.setDriverClassName("com.mysql.cj.jdbc.Driver");
                config.setMaximumPoolSize(configManager.getConfig().getInt("database.mysql.pool.maximum-pool-size", 10));
                config.setMinimumIdle(configManager.getConfig().getInt("database.mysql.pool.minimum-idle", 2));
                config.setConnectionTimeout(
                        configManager.getConfig().getLong("database.mysql.pool.connection-timeout", 30000));
                config.setIdleTimeout(configManager.getConfig().getLong("database.mysql.pool.idle-timeout", 600000));
                config.setMaxLifetime(configManager.getConfig().getLong("database.mysql.pool.max-lifetime", 1800000));
                config.setKeepaliveTime(60000);
                config.setConnectionTestQuery("SELECT 1");
                config.setValidationTimeout(5000);

            } else {
                File dataFolder = plugin.getDataFolder();
                // The folder must exist before SQLite can create its database file there. A failed
                // mkdirs aborts initialization before any pool is built.
                if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                    plugin.getLogger().severe("Failed to create plugin data folder!");
                    return false;
                }

                String fileName = configManager.getConfig().getString("database.sqlite-file", "rankedsmp.db");
                File dbFile = new File(dataFolder, fileName);
                String jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath() +
                        "?journal_mode=WAL&synchronous=NORMAL&cache_size=10000&temp_store=MEMORY";

                config.setJdbcUrl(jdbcUrl);
                config.setDriverClassName("org.sqlite.JDBC");
                // The pool is capped at one connection for the SQLite file, so every caller shares
                // that one connection in turn. That is why the test connection below is released
                // before createTables borrows again.
                config.setMaximumPoolSize(1);
                config.setConnectionTimeout(30000);
            }

            // These data source properties are added for both database types, after the branch.
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            config.addDataSourceProperty("useServerPrepStmts", "true");
            // Hikari logs a warning for any connection held longer than 60 seconds without being
            // returned.
            config.setLeakDetectionThreshold(60000);
            config.setPoolName("RankedSMP-HikariPool");

            dataSource = new HikariDataSource(config);

            // The test connection is released before table creation so a single-connection pool is not exhausted.
            try (Connection conn = getConnection()) {
                // A null result means getConnection already failed and logged. isValid(5) waits up
                // to five seconds for the driver to confirm the link.
                if (conn == null || !conn.isValid(5)) {
                    plugin.getLogger().severe("Database connection test failed!");
                    return false;
                }
            }

            createTables();
            plugin.getLogger().info("Database initialized successfully! (Type: " +
                    (isMySql ? "MySQL" : "SQLite") + ")");
            return true;

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize database!", e);
            return false;
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this on each startup leaves existing tables
     * and data untouched. SQLException is logged and rethrown so that initialize reports failure.
     */
    private void createTables() throws SQLException {
        String ranksTableSQL = "CREATE TABLE IF NOT EXISTS ranks (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "player_name VARCHAR(16) NOT NULL," +
                "rank INT NOT NULL," +
                "last_updated BIGINT NOT NULL" +
                ")";

        String stealCooldownsTableSQL = "CREATE TABLE IF NOT EXISTS steal_cooldowns (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "cooldown_until BIGINT NOT NULL" +
                ")";

        String blacklistTableSQL = "CREATE TABLE IF NOT EXISTS rank_blacklist (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "player_name VARCHAR(16) NOT NULL," +
                "blacklisted_at BIGINT NOT NULL," +
                "blacklisted_by VARCHAR(16) NOT NULL" +
                ")";

        // The two dialects need different history DDL. MySQL takes AUTO_INCREMENT and inline INDEX
        // clauses. SQLite needs INTEGER PRIMARY KEY AUTOINCREMENT and builds its indexes with
        // separate statements.
        String historyTableSQL;
        if (isMySql) {
            historyTableSQL = "CREATE TABLE IF NOT EXISTS rank_history (" +
                    "id INT PRIMARY KEY AUTO_INCREMENT," +
                    "uuid VARCHAR(36) NOT NULL," +
                    "player_name VARCHAR(16) NOT NULL," +
                    "rank INT NOT NULL," +
                    "action VARCHAR(20) NOT NULL," +
                    "reason TEXT NOT NULL," +
                    "timestamp BIGINT NOT NULL," +
                    "INDEX idx_uuid (uuid)," +
                    "INDEX idx_timestamp (timestamp)" +
                    ")";
        } else {
            historyTableSQL = "CREATE TABLE IF NOT EXISTS rank_history (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid VARCHAR(36) NOT NULL," +
                    "player_name VARCHAR(16) NOT NULL," +
                    "rank INT NOT NULL," +
                    "action VARCHAR(20) NOT NULL," +
                    "reason TEXT NOT NULL," +
                    "timestamp BIGINT NOT NULL" +
                    ")";
        }

        // drop_on_join is in the CREATE statement for new databases. The ALTER below adds it to
        // tables created before the column existed.
        String extraInventoriesTableSQL = "CREATE TABLE IF NOT EXISTS extra_inventories (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "contents TEXT NOT NULL," +
                "last_updated BIGINT NOT NULL," +
                "drop_on_join INTEGER DEFAULT 0" +
                ")";

        String potionEffectsTableSQL = "CREATE TABLE IF NOT EXISTS potion_effects (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "effects TEXT NOT NULL," +
                "last_updated BIGINT NOT NULL" +
                ")";

        // These two indexes are used only for SQLite; MySQL gets the same indexes from the inline
        // INDEX clauses in its CREATE TABLE.
        String historyIndexSQL = "CREATE INDEX IF NOT EXISTS idx_rank_history_uuid ON rank_history(uuid)";
        String historyTimestampIndexSQL = "CREATE INDEX IF NOT EXISTS idx_rank_history_timestamp ON rank_history(timestamp)";

        try (Connection conn = getConnection()) {
            if (conn == null) {
                throw new SQLException("Failed to get database connection!");
            }

            try (Statement stmt = conn.createStatement()) {
                stmt.setQueryTimeout(QUERY_TIMEOUT);

                stmt.executeUpdate(ranksTableSQL);
                stmt.executeUpdate(stealCooldownsTableSQL);
                stmt.executeUpdate(blacklistTableSQL);
                stmt.executeUpdate(historyTableSQL);
                stmt.executeUpdate(extraInventoriesTableSQL);
                stmt.executeUpdate(potionEffectsTableSQL);

                // Must run after the history table exists, since the indexes reference
                // rank_history.
                if (!isMySql) {
                    stmt.executeUpdate(historyIndexSQL);
                    stmt.executeUpdate(historyTimestampIndexSQL);
                }

                // Migration step. Where the column already exists, the database rejects the ALTER
                // with a duplicate-column or already-exists message. Those errors are silently
                // accepted; any other error is logged as a warning and startup continues.
                try {
                    String checkColumnSQL = "ALTER TABLE extra_inventories ADD COLUMN drop_on_join INTEGER DEFAULT 0";
                    stmt.executeUpdate(checkColumnSQL);
                    plugin.getLogger().info("Added drop_on_join column to extra_inventories table");
                } catch (SQLException e) {
                    // The first check lowercases the message so both "Duplicate column" and
                    // "duplicate column" wording match.
                    if (!e.getMessage().toLowerCase().contains("duplicate column") && !e.getMessage().contains("already exists")) {
                        plugin.getLogger().warning("Migration warning: " + e.getMessage());
                    }
                }

                try {
                    // Probes the table with a one-row select and closes the result immediately.
                    // Success logs at fine level. A failure is caught and logged at info level
                    // without being rethrown, so it never aborts table creation.
                    String checkPotionTableSQL = "SELECT 1 FROM potion_effects LIMIT 1";
                    stmt.executeQuery(checkPotionTableSQL).close();
                    plugin.getLogger().fine("potion_effects table already exists");
                } catch (SQLException e) {
                    plugin.getLogger().info("Created potion_effects table for effect persistence");
                }
            }

        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create tables!", e);
            throw e;
        }
    }

    /**
     * Returns a validated connection that the caller must close, or null when the pool is missing
     * or closed, the borrowed connection fails isValid, or the pool throws. Before borrowing, it
     * runs performHealthCheck at most once per HEALTH_CHECK_INTERVAL. For example, a call 301000
     * ms after the last check triggers one, while a call at 299000 ms does not.
     */
    public @Nullable Connection getConnection() {
        try {
            long now = System.currentTimeMillis();
            if (now - lastHealthCheck > HEALTH_CHECK_INTERVAL) {
                performHealthCheck();
                lastHealthCheck = now;
            }

            if (dataSource != null && !dataSource.isClosed()) {
                // The health check's own connection has already been returned by this point, so
                // with the one-connection SQLite pool this borrow does not wait on it.
                Connection conn = dataSource.getConnection();
                if (conn != null && conn.isValid(5)) {
                    return conn;
                } else {
                    plugin.getLogger().warning("Got invalid connection from pool!");
                    // An invalid connection is closed here so it goes back to the pool instead of
                    // leaking, and the caller gets null.
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (SQLException ignored) {
                        }
                    }
                    return null;
                }
            }
            return null;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to get database connection!", e);
            return null;
        }
    }

    /**
     * Returns true before initialize has run, because isMySql starts false.
     */
    public boolean isSQLite() {
        return !isMySql;
    }

    /**
     * Only logs the outcome. It borrows and returns one connection and never changes pool state or
     * the result of getConnection.
     */
    private void performHealthCheck() {
        if (dataSource == null || dataSource.isClosed()) {
            plugin.getLogger().warning("Database connection pool is closed!");
            return;
        }

        try (Connection conn = dataSource.getConnection()) {
            if (conn != null && conn.isValid(5)) {
                plugin.getLogger().fine("Database health check passed");
            } else {
                plugin.getLogger().warning("Database health check failed!");
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Database health check error: " + e.getMessage());
        }
    }

    @Nullable
    private Connection getConnectionWithRetry() {
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            Connection conn = getConnection();
            if (conn != null) {
                return conn;
            }

            if (attempt < MAX_RETRIES) {
                plugin.getLogger().warning("Connection attempt " + attempt + " failed, retrying...");
                try {
                    Thread.sleep(RETRY_DELAY_MS * attempt);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        plugin.getLogger().severe("Failed to get connection after " + MAX_RETRIES + " attempts!");
        return null;
    }

    /**
     * Waits half a second, then closes the pool. If that wait is interrupted, the interrupt flag
     * is restored and the pool is still closed. Calling it again once the pool is closed does
     * nothing.
     */
    public void close() {
        if (dataSource != null && !dataSource.isClosed()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            dataSource.close();
            plugin.getLogger().info("Database connection pool closed.");
        }
    }

    /**
     * Fire-and-forget write. Errors are logged and never thrown, so callers cannot tell whether
     * the row changed. Null params means no placeholders are bound.
     */
    public void executeUpdate(@NotNull String sql, @Nullable Object... params) {
        executeUpdateWithRetry(sql, params, 1);
    }

    /**
     * attempt counts from 1. A transient SQLException re-enters this method with attempt+1 after
     * sleeping RETRY_DELAY_MS times attempt, so the statement runs at most MAX_RETRIES times. Each
     * run also gets its own connection retries from getConnectionWithRetry.
     */
    private void executeUpdateWithRetry(@NotNull String sql, @Nullable Object[] params, int attempt) {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = getConnectionWithRetry();
            if (conn == null) {
                plugin.getLogger().severe("Failed to get database connection for update!");
                return;
            }

            stmt = conn.prepareStatement(sql);
            stmt.setQueryTimeout(QUERY_TIMEOUT);

            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    // JDBC parameter indexes are 1-based, so params[0] binds to the first
                    // placeholder.
                    stmt.setObject(i + 1, params[i]);
                }
            }

            stmt.executeUpdate();

        } catch (SQLTimeoutException e) {
            plugin.getLogger().log(Level.SEVERE, "Query timeout executing: " + sql, e);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to execute update: " + sql, e);

            if (isTransientError(e) && attempt < MAX_RETRIES) {
                plugin.getLogger().warning("Retrying update (attempt " + (attempt + 1) + ")...");
                try {
                    Thread.sleep(RETRY_DELAY_MS * attempt);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                // The retry runs inside this catch block, before this attempt's finally block
                // closes its statement and connection.
                executeUpdateWithRetry(sql, params, attempt + 1);
            }
        } finally {
            closeQuietly(stmt);
            closeQuietly(conn);
        }
    }

    /**
     * Treats SQLState classes 08 (connection exception) and 40 (transaction rollback) as
     * transient, along with MySQL vendor codes 1205 (lock wait timeout) and 1213 (deadlock). The
     * vendor codes are checked only when an SQLState is present.
     */
    private boolean isTransientError(SQLException e) {
        String sqlState = e.getSQLState();
        int errorCode = e.getErrorCode();

        return sqlState != null && (sqlState.startsWith("08") || sqlState.startsWith("40") || errorCode == 1205
                || errorCode == 1213);
    }

    /**
     * Null resources are skipped. Close failures are logged at fine level and swallowed, so
     * cleanup in finally blocks never throws.
     */
    private void closeQuietly(AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                plugin.getLogger().log(Level.FINE, "Error closing resource", e);
            }
        }
    }

    /**
     * Runs every parameter row against one prepared statement inside a single transaction, so the
     * whole list commits or rolls back together. An empty list returns without touching the
     * database.
     */
    public void executeBatch(@NotNull String sql, @NotNull List<Object[]> paramsList) {
        if (paramsList.isEmpty()) {
            plugin.getLogger().fine("Empty batch, skipping execution");
            return;
        }

        Connection conn = null;
        PreparedStatement stmt = null;
        boolean originalAutoCommit = true;

        try {
            conn = getConnectionWithRetry();
            if (conn == null) {
                plugin.getLogger().severe("Failed to get database connection for batch!");
                return;
            }

            originalAutoCommit = conn.getAutoCommit();
            // Turning auto-commit off makes the chunked executeBatch calls below part of one
            // transaction, which lets the rollback in the catch block undo rows already sent.
            conn.setAutoCommit(false);

            stmt = conn.prepareStatement(sql);
            stmt.setQueryTimeout(QUERY_TIMEOUT);

            int batchSize = 0;
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
                stmt.addBatch();
                batchSize++;

                // The batch is flushed every 1000 rows. For 2500 rows, chunks run at rows 1000 and
                // 2000, and the final check sends the remaining 500 because 2500 % 1000 = 500.
                if (batchSize % 1000 == 0) {
                    stmt.executeBatch();
                    stmt.clearBatch();
                    plugin.getLogger().fine("Executed batch chunk of 1000 statements");
                }
            }

            // When the row count is an exact multiple of 1000, the loop already sent everything
            // and this step is skipped.
            if (batchSize % 1000 != 0) {
                stmt.executeBatch();
            }

            conn.commit();
            plugin.getLogger().info("Successfully executed batch of " + paramsList.size() + " statements");

        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database batch operation failed: " + sql, e);

            if (conn != null) {
                try {
                    conn.rollback();
                    plugin.getLogger().info("Batch operation rolled back");
                } catch (SQLException ex) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to rollback batch!", ex);
                }
            }
        } finally {
            closeQuietly(stmt);
            if (conn != null) {
                try {
                    // Restores the connection's previous auto-commit mode before it goes back to
                    // the pool, so later borrowers of that connection do not inherit manual
                    // transactions.
                    conn.setAutoCommit(originalAutoCommit);
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.WARNING, "Failed to restore auto-commit", e);
                }
                closeQuietly(conn);
            }
        }
    }

    /**
     * Returns true when a row for this uuid exists. A missing connection or a query error also
     * yields false, the same answer as "not blacklisted".
     */
    public boolean isBlacklisted(@NotNull UUID uuid) {
        String sql = "SELECT 1 FROM rank_blacklist WHERE uuid = ? LIMIT 1";

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            if (conn == null) {
                plugin.getLogger().warning("Cannot check blacklist - no database connection");
                return false;
            }

            stmt = conn.prepareStatement(sql);
            stmt.setQueryTimeout(QUERY_TIMEOUT);
            stmt.setString(1, uuid.toString());
            rs = stmt.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to check blacklist status for " + uuid, e);
            return false;
        } finally {
            closeQuietly(rs);
            closeQuietly(stmt);
            closeQuietly(conn);
        }
    }

    /**
     * The null and blank-name guard logs and returns without writing. The uuid primary key keeps
     * one row per player, so re-adding an existing uuid overwrites its name, time and blacklister
     * instead of failing.
     */
    public void addToBlacklist(@NotNull UUID uuid, @NotNull String playerName, @NotNull String blacklistedBy) {
        if (uuid == null || playerName == null || playerName.trim().isEmpty()) {
            plugin.getLogger().warning("Invalid blacklist parameters: uuid=" + uuid + ", name=" + playerName);
            return;
        }

        String sql;
        // MySQL updates the existing row in place with ON DUPLICATE KEY UPDATE. SQLite's INSERT OR
        // REPLACE deletes the conflicting row and inserts a new one; both leave the same column
        // values.
        if (isMySql) {
            sql = "INSERT INTO rank_blacklist (uuid, player_name, blacklisted_at, blacklisted_by) " +
                    "VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE " +
                    "player_name=VALUES(player_name), blacklisted_at=VALUES(blacklisted_at), " +
                    "blacklisted_by=VALUES(blacklisted_by)";
        } else {
            sql = "INSERT OR REPLACE INTO rank_blacklist (uuid, player_name, blacklisted_at, blacklisted_by) " +
                    "VALUES (?, ?, ?, ?)";
        }

        executeUpdate(sql, uuid.toString(), playerName, System.currentTimeMillis(), blacklistedBy);
    }

    public void removeFromBlacklist(@NotNull UUID uuid) {
        String sql = "DELETE FROM rank_blacklist WHERE uuid = ?";
        executeUpdate(sql, uuid.toString());
    }

    /**
     * Returns names sorted by player_name and skips null or blank names. On a missing connection
     * or any error the list is empty or holds only the rows read before the failure.
     */
    public @NotNull List<String> getBlacklistedPlayers() {
        List<String> players = new ArrayList<>();
        String sql = "SELECT player_name FROM rank_blacklist ORDER BY player_name";

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            if (conn == null) {
                plugin.getLogger().warning("Cannot get blacklisted players - no database connection");
                return players;
            }

            stmt = conn.prepareStatement(sql);
            stmt.setQueryTimeout(QUERY_TIMEOUT);
            rs = stmt.executeQuery();

            while (rs.next()) {
                String name = rs.getString("player_name");
                if (name != null && !name.trim().isEmpty()) {
                    players.add(name);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to get blacklisted players!", e);
        } finally {
            closeQuietly(rs);
            closeQuietly(stmt);
            closeQuietly(conn);
        }
        return players;
    }

    /**
     * Validation runs on the calling thread, and the insert is handed to SchedulerUtil.runAsync.
     * The timestamp is taken when that task runs, not when this method is called. Only ranks of 1
     * or more are recorded.
     */
    public void addRankHistory(@NotNull UUID uuid, @NotNull String playerName, int rank, @NotNull String action,
            @NotNull String reason) {
        if (uuid == null || playerName == null || playerName.trim().isEmpty()) {
            plugin.getLogger().warning("Invalid rank history parameters");
            return;
        }

        if (rank <= 0) {
            plugin.getLogger().warning("Invalid rank in history: " + rank);
            return;
        }

        SchedulerUtil.runAsync(plugin, () -> {
            String sql = "INSERT INTO rank_history (uuid, player_name, rank, action, reason, timestamp) VALUES (?, ?, ?, ?, ?, ?)";
            executeUpdate(sql, uuid.toString(), playerName, rank, action, reason, System.currentTimeMillis());
        });
    }

    /**
     * Returns up to limit entries for the uuid, newest first. A limit of zero or less returns an
     * empty list without querying. A row whose columns cannot be read is skipped while the
     * remaining rows are still collected.
     */
    public @NotNull List<RankHistoryEntry> getRankHistory(@NotNull UUID uuid, int limit) {
        List<RankHistoryEntry> history = new ArrayList<>();

        if (limit <= 0) {
            plugin.getLogger().warning("Invalid limit for rank history: " + limit);
            return history;
        }

        String sql = "SELECT * FROM rank_history WHERE uuid = ? ORDER BY timestamp DESC LIMIT ?";

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            if (conn == null) {
                plugin.getLogger().warning("Cannot get rank history - no database connection");
                return history;
            }

            stmt = conn.prepareStatement(sql);
            stmt.setQueryTimeout(QUERY_TIMEOUT);
            stmt.setString(1, uuid.toString());
            // The limit is bound as a parameter rather than concatenated into the SQL text.
            stmt.setInt(2, limit);
            rs = stmt.executeQuery();

            while (rs.next()) {
                try {
                    history.add(new RankHistoryEntry(
                            rs.getString("player_name"),
                            rs.getInt("rank"),
                            rs.getString("action"),
                            rs.getString("reason"),
                            rs.getLong("timestamp")));
                } catch (SQLException e) {
                    plugin.getLogger().warning("Skipping corrupted rank history entry: " + e.getMessage());
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to get rank history for " + uuid, e);
        } finally {
            closeQuietly(rs);
            closeQuietly(stmt);
            closeQuietly(conn);
        }
        return history;
    }

    public void clearRankHistory(@NotNull UUID uuid) {
        String sql = "DELETE FROM rank_history WHERE uuid = ?";
        executeUpdate(sql, uuid.toString());
    }

    /**
     * Removes every player's history rows in one unconditional delete.
     */
    public void clearAllRankHistory() {
        String sql = "DELETE FROM rank_history";
        executeUpdate(sql);
    }

    public boolean isMySql() {
        return isMySql;
    }

    /**
     * Immutable value holder for one rank_history row. It carries no uuid or id, because
     * getRankHistory already filters by uuid.
     */
    public static class RankHistoryEntry {
        private final String playerName;
        private final int rank;
        private final String action;
        private final String reason;
        private final long timestamp;

        public RankHistoryEntry(String playerName, int rank, String action, String reason, long timestamp) {
            this.playerName = playerName;
            this.rank = rank;
            this.action = action;
            this.reason = reason;
            this.timestamp = timestamp;
        }

        public String getPlayerName() {
            return playerName;
        }

        public int getRank() {
            return rank;
        }

        public String getAction() {
            return action;
        }

        public String getReason() {
            return reason;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
