-- The SMS gateway's send table, into which JassonDbSmsProvider and SampleDbSmsProvider insert.
-- Name it after the provider and its interface.code: api_mt_<code> (Jasson) or prefix_<code>
-- (Sample). CONTENT holds the text's GBK bytes, one character a byte.
create table ${table} (
    SM_ID bigint,
    SRC_ID bigint,
    MOBILES varchar(4000),
    CONTENT varchar(4000),
    IS_WAP boolean,
    URL varchar(1000),
    SEND_TIME timestamp,
    MSG_FMT int,
    SM_TYPE int
);
