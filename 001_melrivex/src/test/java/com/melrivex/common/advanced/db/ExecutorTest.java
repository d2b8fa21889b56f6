/*
 * Runs every test once against PostgreSQL and once against MariaDB, through an Executor looked up
 * by the run's data source id. setUp registers both servers and an unreachable source in one
 * SimpleConnectionProvider before ConnectionHome starts. Several tests rebuild the items table
 * with createItems so they don't rely on rows left by others. The tests cover typed reads and
 * writes, error messages, SQL builders, data set windows and pages, schema metadata, the global
 * SQL listener, stored routines, read-only mode, StaticExecutor on a caller's connection, and a
 * source that cannot connect.
 */
package com.melrivex.common.advanced.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.db.builder.GeneralDeleteBuilder;
import com.melrivex.common.advanced.db.builder.GeneralInsertBuilder;
import com.melrivex.common.advanced.db.builder.GeneralUpdateBuilder;
import com.melrivex.common.advanced.db.builder.SingleUuidKeyInsertBuilder;
import com.melrivex.common.advanced.db.dataset.DataSet;
import com.melrivex.common.advanced.db.dataset.PageDataSet;
import com.melrivex.common.advanced.db.dataset.Record;
import com.melrivex.common.advanced.db.dataset.StaticDataSet;
import com.melrivex.common.advanced.db.monitor.SqlInfo;
import com.melrivex.common.advanced.db.monitor.SqlListenerHome;
import com.melrivex.common.advanced.db.provider.SimpleConnectionProvider;
import com.melrivex.common.advanced.db.util.MetadataUtil;
import com.melrivex.common.advanced.type.ExecutionListener;
import com.melrivex.common.basic.exception.SqlExecuteException;
import com.melrivex.common.basic.exception.SystemException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Runs the executor on PostgreSQL and MariaDB, as .ci/servers starts them.
 */
@RunWith(Parameterized.class)
public class ExecutorTest {

    @Parameters(name = "{0}")
    public static List<Object[]> servers() {
        // Each row is id, driver, URL and user; setUp reads the same rows, with an empty password,
        // to register the sources.
        return Arrays.asList(new Object[][] {
                {"pg", "org.postgresql.Driver", System.getProperty("test.pg.url"), "postgres"},
                {"maria", "org.mariadb.jdbc.Driver", System.getProperty("test.mariadb.url"), "root"}});
    }

    private final String id;
    private final Executor executor;

    public ExecutorTest(String id, String driver, String url, String user) {
        this.id = id;
        this.executor = Executor.getInstance(id);
    }

    @BeforeClass
    public static void setUp() {
        SimpleConnectionProvider provider = new SimpleConnectionProvider();
        for (Object[] server : servers()) {
            provider.addDataSource((String) server[0], (String) server[1], (String) server[2], (String) server[3], "");
        }
        // An unreachable source that is not the default; initialization still succeeds, and
        // brokenDataSourceWasSkipped expects the failure only when the source is used.
        provider.addDataSource("broken", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:1/none", "x", "");
        ConnectionHome.initialize(provider);
    }

    /** A row class of the caller's, created by reflection through its (ResultSet) constructor. */
    public static class Item extends Record {
        private static final long serialVersionUID = 1L;

        public Item(ResultSet rs) throws SQLException {
            super(rs);
        }
    }

    private void createItems(int rows) {
        // cascade also removes objects that depend on the table, such as the PostgreSQL function
        // items_above, which returns setof items.
        executor.execute("drop table if exists items cascade");
        executor.execute("create table items (id int primary key, name varchar(40) unique, price double precision, born timestamp null)");
        executor.execute("create index items_price on items (price)");
        Object[][] args = new Object[rows][];
        for (int i = 0; i < rows; i++) {
            // Row i+1 gets id i+1, name n(i+1) and a price of 1.5 times the id, so three rows are
            // (1, n1, 1.5), (2, n2, 3.0) and (3, n3, 4.5); born stays null.
            args[i] = new Object[] {i + 1, "n" + (i + 1), (i + 1) * 1.5};
        }
        // All rows go in one batch call, one parameter array per row.
        executor.executeBatch("insert into items (id, name, price) values (?, ?, ?)", args);
    }

    @Test
    public void writesAndReadsTypedValues() {
        createItems(3);
        assertEquals(3, executor.getInt("select count(*) from items"));
        assertEquals("n2", executor.getString("select name from items where id = ?", 2));
        // With three rows, the price of id 3 is 4.5 and the sum of ids 1+2+3 is 6. Below, price >
        // 2 is false for id 1 (1.5) and true for id 3.
        assertEquals(4.5, executor.getDouble("select price from items where id = ?", 3), 0);
        assertEquals(6L, executor.getLong("select sum(id) from items"));
        assertEquals(Arrays.asList("n1", "n2", "n3"), executor.getStringList("select name from items order by id"));
        assertEquals(Arrays.asList(1, 2), executor.getIntList("select id from items where id < ? order by id", 3));
        assertTrue(executor.exists("select 1 from items where name = ?", "n1"));
        assertTrue(executor.getBoolean("select price > 2 from items where id = ?", 3));
        assertEquals(Arrays.asList(false, true), executor.getBooleanList("select price > 2 from items where id in (1, 3) order by id"));
        UUID uuid = UUID.randomUUID();
        // The UUID is bound as a parameter and comes back as 36 characters, which getUuid turns
        // back into an equal UUID; getUuidList does the same from its string form.
        assertEquals(uuid, executor.getUuid("select cast(? as char(36))", uuid));
        assertEquals(Arrays.asList(uuid), executor.getUuidList("select cast(? as char(36))", uuid.toString()));
        assertFalse(executor.exists("select 1 from items where name = ?", "nobody"));
        java.util.Date born = new java.util.Date(1600000000000L);
        // born is a millisecond value that must come back equal from the timestamp column.
        assertEquals(1, executor.update("update items set born = ? where id = ?", born, 1));
        assertEquals(born, executor.getDate("select born from items where id = 1"));
        assertEquals(1, executor.execute("delete from items where id = ?", 3));
        Record record = executor.getRecord("select id, name from items where id = ?", 1);
        assertEquals("n1", record.get("name"));
        // After the delete of id 3, only ids 1 and 2 remain, hence sizes of 2.
        assertEquals(2, executor.getRecordList("select * from items").size());
        // Item is built through its ResultSet constructor, even for a one-column select.
        Item item = executor.getObject(Item.class, "select name from items where id = 2");
        assertEquals("n2", item.get("name"));
        assertEquals(2, executor.getObjectList(Item.class, "select * from items").size());
    }

    @Test
    public void badSqlGivesSqlAndParameters() {
        try {
            executor.getInt("select nothing from nowhere where id = ?", 7);
            fail();
        } catch (SqlExecuteException e) {
            // The exception message carries the SQL and its bound parameters in exactly this
            // format.
            assertTrue(e.getMessage(), e.getMessage().contains("SQL:select nothing from nowhere where id = ?, parameters:[7]"));
        }
        // tryExecute returns 0 for the failing statement instead of throwing.
        assertEquals(0, executor.tryExecute("drop table no_such_table_here"));
    }

    @Test
    public void buildersInsertUpdateAndDelete() {
        executor.execute("drop table if exists keyed");
        executor.execute("create table keyed (id char(36) primary key, name varchar(40))");
        GeneralInsertBuilder insert = new GeneralInsertBuilder("keyed");
        insert.setField("id", "k1");
        insert.setField("name", "first");
        assertEquals(1, executor.execute(insert));
        GeneralUpdateBuilder update = new GeneralUpdateBuilder("keyed");
        update.setField("name", "renamed");
        update.setKey("id", "k1");
        assertEquals(1, executor.execute(update));
        assertEquals("renamed", executor.getString("select name from keyed where id = 'k1'"));
        GeneralDeleteBuilder delete = new GeneralDeleteBuilder("keyed");
        delete.setKey("id", "k1");
        // The delete is keyed on both id and the renamed name, and exactly one row matches.
        delete.setKey("name", "renamed");
        assertEquals(1, executor.execute(delete));

        List<String> keys = new ArrayList<>();
        // The first row was deleted above, so the final query lists only the 20 rows inserted
        // here.
        for (int i = 0; i < 20; i++) {
            SingleUuidKeyInsertBuilder builder = new SingleUuidKeyInsertBuilder("keyed", "id");
            builder.setField("name", "u" + i);
            UUID key = executor.insert(builder);
            keys.add(key.toString());
        }
        // generated keys sort in creation order in the database
        assertEquals(keys, executor.getStringList("select id from keyed order by id"));
    }

    @Test
    public void dataSetsPageThroughRows() {
        createItems(45);
        DataSet<Record> ds = executor.getDataSet("select * from items order by id");
        assertEquals(45, ds.size());
        // get is zero-based: index 29 is the 30th row, id 30.
        assertEquals(30, ((Number) ds.get(29).get("id")).intValue());
        assertArrayEquals(new String[] {"id", "name", "price", "born"}, ds.getMetaData().getColumnNames());

        // Arguments 10 and 5 give ids 11 to 15: ten rows passed over, five kept.
        StaticDataSet<Record> window = StaticDataSet.create(ds, 10, 5);
        assertEquals(5, window.size());
        assertEquals(11, ((Number) window.get(0).get("id")).intValue());

        PageDataSet<Item> pages = PageDataSet.create(executor.getDataSet(Item.class, "select * from items order by id"), 20);
        // 45 rows at 20 a page make pages of 20, 20 and 5; page 3 starts after 40 rows, at id 41.
        pages.pageJump(3);
        assertEquals(5, pages.size());
        assertEquals(41, ((Number) pages.get(0).get("id")).intValue());
        assertEquals(3, pages.getPageCount());
        assertEquals(45, pages.totalSize());

        // the SQL's own limit and offset, in either order or bound, stay in force
        PageDataSet<Record> limited = PageDataSet.create(executor.getDataSet("select * from items order by id limit 30 offset 5"), 20);
        // limit 30 offset 5 leaves ids 6 to 35; page 2 starts 20 rows in, at id 26, and holds the
        // last 10.
        limited.pageJump(2);
        assertEquals(10, limited.size());
        assertEquals(26, ((Number) limited.get(0).get("id")).intValue());
        // Here the limit of 30 is a bound parameter. Page one holds ids 6 to 25 and ten rows
        // remain, so a next page exists.
        PageDataSet<Record> bound = PageDataSet.create(executor.getDataSet("select * from items order by id limit ? offset 5", 30), 20);
        bound.pageFirst();
        assertEquals(20, bound.size());
        assertEquals(6, ((Number) bound.get(0).get("id")).intValue());
        assertTrue(bound.hasNextPage());
    }

    @Test
    public void metadataOfCreatedSchema() {
        createItems(1);
        assertTrue(MetadataUtil.getAllTables(id).contains("items"));
        // createItems makes four columns, a one-column primary key on id, one unique key on name
        // and the items_price index.
        assertEquals(4, MetadataUtil.getAllColumns(id).get("items").size());
        assertEquals(1, MetadataUtil.getAllPrimaryKeys(id).get("items").getColumns().length);
        assertEquals(1, MetadataUtil.getAllUniqueKeys(id).get("items").size());
        assertEquals("items_price", MetadataUtil.getAllIndexes(id).get("items").get(0).getName());
        // The dialect name is expected to match the run's server.
        assertEquals(id.equals("pg") ? "postgresql" : "mariadb", MetadataUtil.getDialectName(id));
    }

    @Test
    public void statementsReachTheSqlListener() {
        final List<String> seen = new ArrayList<>();
        ExecutionListener<SqlInfo> old = SqlListenerHome.getListener();
        // The listener is global, so the old one is saved and restored in finally, keeping this
        // test's listener out of other tests.
        SqlListenerHome.setListener(new ExecutionListener<SqlInfo>() {
            public long onBegin(SqlInfo info) {
                seen.add(info.toString());
                return 1;
            }

            public void onSuccess(long serial) {
            }

            public void onError(long serial, Throwable t) {
            }
        });
        try {
            executor.getInt("select ? + 1", 41);
        } finally {
            SqlListenerHome.setListener(old);
        }
        // Exactly one statement was reported, and SqlInfo.toString shows the SQL with its
        // placeholder and the bound value.
        assertEquals(Arrays.asList("sql=select ? + 1, parameters=[41]"), seen);
    }

    @Test
    public void storedRoutinesAreCalled() {
        createItems(3);
        // PostgreSQL gets SQL functions and MariaDB gets procedures with the same names, so the
        // call escapes below work on both.
        if (id.equals("pg")) {
            executor.execute("create or replace function items_above(n int) returns setof items as 'select * from items where id > n order by id' language sql");
            executor.execute("create or replace function double_prices() returns void as 'update items set price = price * 2' language sql");
        } else {
            // Each procedure is dropped first, so the create succeeds when it is left over from an
            // earlier run.
            executor.execute("drop procedure if exists items_above");
            executor.execute("create procedure items_above(in n int) select * from items where id > n order by id");
            executor.execute("drop procedure if exists double_prices");
            executor.execute("create procedure double_prices() update items set price = price * 2");
        }
        // Expects two rows from the three-row table, the second named n3.
        DataSet<Record> above = executor.callQuery(Record.class, "{call items_above(?)}", 0, 10, 1);
        assertEquals(2, above.size());
        assertEquals("n3", above.get(1).get("name"));
        assertEquals(1, executor.call(Record.class, "{call items_above(?)}", 1, 10, 1).getDataSet().size());
        executor.callUpdate("{call double_prices()}");
        // double_prices doubles the price of id 1 from 1.5 to 3.0.
        assertEquals(3.0, executor.getDouble("select price from items where id = 1"), 0);
    }

    @Test
    public void readOnlyConnectionsSkipWrites() {
        createItems(1);
        // The read-only flag is global to ConnectionHome and reset in finally so later tests can
        // write.
        ConnectionHome.setReadOnly(true);
        try {
            // While read-only, writes report 0 rows and the name stays n1.
            assertEquals(0, executor.update("update items set name = 'changed'"));
            assertEquals(0, executor.execute("delete from items"));
            assertEquals("n1", executor.getString("select name from items"));
        } finally {
            ConnectionHome.setReadOnly(false);
        }
        assertEquals(1, executor.update("update items set name = 'changed'"));
    }

    @Test
    public void staticExecutorOnOwnConnection() throws SQLException {
        try (Connection cn = ConnectionHome.getConnection(id)) {
            // try-with-resources closes the caller's connection; StaticExecutor runs the query on
            // it with an int callback.
            assertEquals(Integer.valueOf(2), StaticExecutor.getValue(cn, new ExecutorCallback.GetIntegerCallback(), 0, "select 1 + 1"));
        }
    }

    @Test
    public void brokenDataSourceWasSkipped() {
        try {
            // The broken source fails only now, when a connection is requested.
            Executor.getInstance("broken").getInt("select 1");
            fail();
        } catch (SystemException e) {
            assertEquals(AdvancedExceptionCode.DB_GET_CONNECTION_FAILED, e.getCode());
        }
    }
}
