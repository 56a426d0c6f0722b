-- The user center's MariaDB tables, applied to every data source: a message table has a shard
-- <name>_n for each data source n > 0 of its ModXDB.
create table if not exists uc_message (id bigint primary key, title varchar(255), content varchar(125), senderid bigint, sendtime datetime, receiverid bigint, sessionid bigint, longmessage tinyint, multireceiver tinyint, isread tinyint);
create table if not exists uc_message_1 like uc_message;
create table if not exists uc_outmessage like uc_message;
create table if not exists uc_outmessage_1 like uc_message;
create table if not exists uc_message_long (id bigint primary key, content text);
create table if not exists uc_outmessage_long like uc_message_long;
create table if not exists uc_app_message_long like uc_message_long;
create table if not exists uc_feed (id bigint primary key, creatorId bigint, targetUserId bigint, createTime datetime, resource text, typeId bigint, key (creatorId));
create table if not exists uc_feed_repeat (id bigint primary key, feedId bigint, repeatContent text, createTime datetime);
create table if not exists uc_feed_type (id bigint primary key, name varchar(64), appName varchar(64), iconUrl varchar(255), selfTemplateId int, otherTemplateId int, selfByOtherTemplateId int, combinable tinyint);
create table if not exists uc_id_generator (tableName varchar(64), columnName varchar(64), lastId bigint, primary key (tableName, columnName));
