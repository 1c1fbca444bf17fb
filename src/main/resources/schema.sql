create table if not exists unit_dictionary (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    unit_ varchar(20) not null,
    decimal_reserve_ int not null default 0,
    enable_ tinyint(1) not null default 0,
    remark_ varchar(255) not null default '',
    unique key uk_unit_dictionary (corp_no_, unit_)
);

-- Part models (issue 10)
create table if not exists PartInfo (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    Desc_ varchar(80) not null default '',
    Spec_ varchar(255) not null default '',
    Unit_ varchar(10) not null default '',
    Brand_ varchar(30) not null default '',
    Class1_ varchar(30) not null default '',
    Class2_ varchar(30) not null default '',
    Class3_ varchar(30) not null default '',
    PartType_ varchar(30) not null default '',
    Classify_ int not null default 0,
    Marque_ varchar(30) not null default '',
    Option_ text,
    ModelCode_ varchar(30) not null default '',
    ObjType_ varchar(30) not null default '',
    PartSource_ int not null default 0,
    Used_ int not null default 0,
    Barcode_ varchar(30) not null default '',
    OldBarcode_ varchar(30) not null default '',
    InUP_ decimal(18,4) not null default 0,
    OutUP_ decimal(18,4) not null default 0,
    OutUP2_ decimal(18,4) not null default 0,
    ListUP_ decimal(18,4) not null default 0,
    VipUP_ decimal(18,4) not null default 0,
    CostUP_ decimal(18,4) not null default 0,
    BoxUnit_ varchar(10) not null default '',
    BoxNum_ decimal(18,4) not null default 0,
    CWCode_ varchar(30) not null default '',
    DeptCode_ varchar(30) not null default '',
    SupCode_ varchar(30) not null default '',
    ReadmeUrl_ varchar(255) not null default '',
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_partinfo (CorpNo_, Code_)
);

create table if not exists modeltype (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    Name_ varchar(80) not null default '',
    Remark_ varchar(255) not null default '',
    FileCount_ int not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null
);

create table if not exists s_userinfo (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(10) not null,
    Name_ varchar(30) not null default '',
    unique key uk_userinfo (Code_)
);

-- Shop channels, bundles, exchange points, coupons (issue 25)
create table if not exists part_eshop (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    PartCode_ varchar(30) not null,
    Status_ int not null default 1,
    EshopType_ int not null,
    EshopName_ varchar(30) not null default '',
    EshopPartUrl_ varchar(1024) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_part_eshop (CorpNo_, PartCode_, EshopType_)
);

-- Processes and work steps (issue 13)
create table if not exists BOMProcess (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    It_ int not null default 0,
    Code_ varchar(20) not null,
    Name_ varchar(50) not null default '',
    ProcUP_ decimal(18,4) not null default 0,
    MakeUP_ decimal(18,4) not null default 0,
    MachineHead_ decimal(18,4) not null default 0,
    Assistant_ decimal(18,4) not null default 0,
    Disable_ tinyint(1) not null default 0,
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(20) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(20) not null default '',
    UpdateDate_ datetime null,
    unique key uk_bomprocess (CorpNo_, Code_)
);

create table if not exists WorkStep (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    ProcCode_ varchar(20) not null default '',
    StepCode_ varchar(20) not null,
    StepName_ varchar(50) not null default '',
    StepWage_ decimal(18,4) not null default 0,
    Disable_ tinyint(1) not null default 0,
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(20) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(20) not null default '',
    UpdateDate_ datetime null,
    unique key uk_workstep (CorpNo_, StepCode_)
);

create table if not exists BOML2 (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    ProcCode_ varchar(20) not null default '',
    ProcUP_ decimal(18,4) not null default 0,
    MakeUP_ decimal(18,4) not null default 0,
    Final_ tinyint(1) not null default 0,
    AppUser_ varchar(20) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(20) not null default '',
    UpdateDate_ datetime null,
    key ix_boml2 (CorpNo_, TBNo_, ProcCode_)
);

create table if not exists process_detail (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    tb_no_ varchar(20) not null,
    proc_code_ varchar(20) not null,
    it_ int not null default 0,
    name_ varchar(50) not null default '',
    type_ int not null default 0,
    ori_up_ decimal(18,4) not null default 0,
    remark_ varchar(255) not null default '',
    key ix_process_detail (corp_no_, tb_no_, proc_code_)
);

-- The length of a text in characters (the work-step code search asks for len(StepCode_))
create function if not exists len(s text) returns int deterministic return char_length(s);
