create table if not exists unit_dictionary (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    unit_ varchar(20) not null,
    decimal_reserve_ int not null default 0,
    enable_ tinyint(1) not null default 0,
    remark_ varchar(255) not null default '',
    unique key uk_unit_dictionary (corp_no_, unit_)
);

-- Part models
-- PartInfo: see the part master block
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

-- Shop channels, bundles, exchange points, coupons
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

-- Processes and work steps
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
    Remark_ varchar(255) not null default '',
    EndProcess_ tinyint(1) not null default 0,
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

create table if not exists BOMH (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4) not null default 'OM',
    TBNo_ varchar(20) not null,
    TBDate_ date null,
    CusCode_ varchar(30) not null default '',
    ManageNo_ varchar(30) not null default '',
    Ver_ int not null default 0,
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    UpdatePartLevel_ tinyint(1) not null default 0,
    PartCode_ varchar(120) not null default '',
    PrintTimes_ int not null default 0,
    SyncStatus_ int not null default 0,
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_bomh (CorpNo_, TBNo_)
);

create table if not exists BOMB (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    Final_ tinyint(1) not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    key ix_bomb (CorpNo_, TBNo_)
);

create table if not exists BOML1 (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    ProcCode_ varchar(20) not null default '',
    PartCode_ varchar(30) not null default '',
    Unit_ varchar(10) not null default '',
    AssNum_ decimal(18,4) not null default 0,
    BaseNum_ int not null default 1,
    LoseRate_ decimal(18,4) not null default 0,
    FixedLoss_ decimal(18,4) not null default 0,
    AxleNum_ decimal(18,4) not null default 0,
    MainMaterial_ tinyint(1) not null default 0,
    Genre_ varchar(30) not null default '',
    Select_ tinyint(1) not null default 0,
    AtCost_ tinyint(1) not null default 0,
    Final_ tinyint(1) not null default 0,
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    key ix_boml1 (CorpNo_, TBNo_)
);

create table if not exists ProductCost (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    YM_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    MaterialUP_ decimal(18,4) not null default 0,
    key ix_productcost (CorpNo_, YM_, PartCode_)
);

create table if not exists TBChangeLog (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4) not null default '',
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    Log_ varchar(255) not null default '',
    Field_ varchar(30) not null default '',
    FieldName_ varchar(30) not null default '',
    OldValue_ varchar(255) not null default '',
    NewValue_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    key ix_tbchangelog (CorpNo_, TBNo_)
);

create table if not exists material_calculate (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    code_ varchar(10) not null,
    name_ varchar(50) not null default '',
    type_ int not null default 0,
    formula_ varchar(255) not null default '',
    create_user_ varchar(10) not null default '',
    create_date_ datetime null,
    update_user_ varchar(10) not null default '',
    update_date_ datetime null,
    unique key uk_material_calculate (corp_no_, code_)
);

-- The length of a text in characters (the work-step code search asks for len(StepCode_))
create function if not exists len(s text) returns int deterministic return char_length(s);

-- Part master: the parts, their stock totals and their sales areas
create table if not exists PartInfo (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    Brand_ varchar(30) not null default '',
    Class1_ varchar(30) not null default '',
    Class2_ varchar(30) not null default '',
    Class3_ varchar(30) not null default '',
    Desc_ varchar(80) not null default '',
    Spec_ varchar(255) not null default '',
    EnDesc_ varchar(80) not null default '',
    EnSpec_ varchar(255) not null default '',
    EShopDesc_ varchar(255) not null default '',
    PYCode_ varchar(80) not null default '',
    Unit_ varchar(10) not null default '',
    BoxUnit_ varchar(10) not null default '',
    BoxNum_ decimal(18,4) not null default 1,
    Barcode_ varchar(30) not null default '',
    OldBarcode_ varchar(30) not null default '',
    BoxCode_ varchar(30) not null default '',
    IDCode_ varchar(30) not null default '',
    OldCode_ varchar(30) not null default '',
    PartType_ varchar(30) not null default '',
    ObjType_ varchar(30) not null default '',
    Classify_ int not null default 0,
    Marque_ varchar(30) not null default '',
    ModelCode_ varchar(30) not null default '',
    Option_ text,
    InUP_ decimal(18,4) not null default 0,
    OutUP_ decimal(18,4) not null default 0,
    OutUP2_ decimal(18,4) not null default 0,
    ListUP_ decimal(18,4) not null default 0,
    VipUP_ decimal(18,4) not null default 0,
    CostUP_ decimal(18,4) not null default 0,
    GoodsValue_ decimal(18,4) not null default 0,
    UPControl_ int not null default 0,
    AllowDiscount_ int not null default 0,
    CWCode_ varchar(30) not null default '',
    DefaultCW_ varchar(30) not null default '',
    Weight_ decimal(18,4) not null default 0,
    Volume_ decimal(18,4) not null default 0,
    PartSource_ int not null default 0,
    DeptCode_ varchar(30) not null default '',
    SupCode_ varchar(30) not null default '',
    UseLotNumber_ tinyint(1) not null default 0,
    WarrantyDay_ int not null default 0,
    SalesStatus_ int not null default 0,
    LowerShelf_ tinyint(1) not null default 0,
    PushMonth_ int not null default 0,
    Status_ int not null default 0,
    Used_ int not null default 0,
    BomLevel_ int not null default 0,
    PartViewTop_ int not null default 0,
    FileNum_ int not null default 0,
    ReadmeUrl_ varchar(255) not null default '',
    ForecastCountMonth_ int not null default 0,
    DeliveryCycle_ int not null default 0,
    VirtualStock_ decimal(18,4) not null default 0,
    OverScale_ decimal(18,4) not null default 0,
    WarnNum_ decimal(18,4) not null default 0,
    MaxStock_ decimal(18,4) not null default 0,
    DullStock_ decimal(18,4) not null default 0,
    ShareRate_ decimal(18,4) not null default 0,
    PurFrontDay_ int not null default 0,
    BoxSales_ tinyint(1) not null default 0,
    BoxPurchase_ tinyint(1) not null default 0,
    ForbidPur_ tinyint(1) not null default 0,
    OnlineSale_ tinyint(1) not null default 0,
    Exchange_ tinyint(1) not null default 0,
    ForecastCountMRP_ tinyint(1) not null default 0,
    LogisticsNo_ varchar(30) not null default '',
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    UpdateKey_ varchar(36) not null default '',
    unique key uk_partinfo (CorpNo_, Code_)
);

create table if not exists PartStock (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    CWCode_ varchar(30) not null default '',
    InitStock_ decimal(18,4) not null default 0,
    Stock_ decimal(18,4) not null default 0,
    AvaiStock_ decimal(18,4) not null default 0,
    OrdNum_ decimal(18,4) not null default 0,
    PurNum_ decimal(18,4) not null default 0,
    MakeNum_ decimal(18,4) not null default 0,
    AppDate_ datetime null,
    UpdateDate_ datetime null,
    unique key uk_partstock (CorpNo_, Code_)
);

create table if not exists PartArea (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    PartCode_ varchar(30) not null,
    AreaCode_ varchar(30) not null default '',
    CusCode_ varchar(30) not null default '',
    Control_ tinyint(1) not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    key ix_partarea (CorpNo_, PartCode_)
);

create table if not exists part_sync_info (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    shop_code_ varchar(30) not null,
    code_ varchar(30) not null,
    create_user_ varchar(10) not null default '',
    create_time_ datetime null,
    unique key uk_part_sync_info (corp_no_, shop_code_, code_)
);

create table if not exists t_link_shop_info (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    shop_code_ varchar(30) not null,
    shop_name_ varchar(80) not null default '',
    platform_ varchar(30) not null default '',
    unique key uk_link_shop_info (corp_no_, shop_code_)
);

create table if not exists t_partinfo_extend (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    code_ varchar(30) not null,
    i_id_ varchar(50) not null default '',
    labels_ varchar(255) not null default '',
    vc_name_ varchar(255) not null default '',
    unique key uk_partinfo_extend (corp_no_, code_)
);

create table if not exists t_csm_access (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    csm_corp_no_ varchar(10) not null,
    wh_code_ varchar(30) not null default '',
    status_ int not null default 0,
    unique key uk_csm_access (corp_no_, csm_corp_no_)
);

create table if not exists t_csm_cw_map (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    cw_code_ varchar(30) not null,
    csm_cw_code_ varchar(30) not null default '',
    unique key uk_csm_cw_map (corp_no_, cw_code_)
);

create table if not exists t_csm_sync_part (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    net_corp_no_ varchar(10) not null,
    code_ varchar(30) not null,
    desc_ varchar(80) not null default '',
    spec_ varchar(255) not null default '',
    unit_ varchar(10) not null default '',
    cw_code_ varchar(30) not null default '',
    classify_ int not null default 0,
    update_time_ datetime null,
    unique key uk_csm_sync_part (corp_no_, net_corp_no_, code_)
);

create table if not exists cus_menus (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(50) not null,
    unique key uk_cus_menus (CorpNo_, Code_)
);

create table if not exists t_import_file (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    form_code_ varchar(80) not null default '',
    file_name_ varchar(255) not null default '',
    succeed_ int not null default 0,
    fail_ int not null default 0,
    user_code_ varchar(10) not null default '',
    create_time_ datetime null
);

create table if not exists field_dictionary (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    table_ varchar(50) not null,
    field_ varchar(50) not null,
    text_ text,
    default_ text,
    update_user_ varchar(10) not null default '',
    unique key uk_field_dictionary (corp_no_, table_, field_)
);

create table if not exists t_entrust_partstock (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    code_ varchar(30) not null,
    stock_ decimal(18,4) not null default 0,
    unique key uk_entrust_partstock (corp_no_, code_)
);

-- Bundles, exchange points, coupons
create table if not exists mall_push (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Table_ varchar(30) not null,
    Action_ varchar(10) not null,
    Data_ text,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null
);

create table if not exists t_part_point (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    PartCode_ varchar(30) not null,
    Integral_ decimal(18,2) not null default 0,
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_t_part_point (CorpNo_, PartCode_)
);

create table if not exists partbind (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    MainCode_ varchar(30) not null,
    BindCode_ varchar(30) not null,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    unique key uk_partbind (CorpNo_, MainCode_, BindCode_)
);

create table if not exists s_link_goods_bind_head (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    bind_sn_ varchar(30) not null,
    bind_name_ varchar(80) not null default '',
    bind_weight_ decimal(18,4) not null default 0,
    app_user_ varchar(10) not null default '',
    app_date_ datetime null,
    update_user_ varchar(10) not null default '',
    update_date_ datetime null,
    unique key uk_link_goods_bind_head (corp_no_, bind_sn_)
);

create table if not exists s_link_goods_bind_body (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    bind_sn_ varchar(30) not null,
    item_code_ varchar(30) not null,
    item_quantity_ int not null default 1,
    is_gift_ tinyint(1) not null default 0,
    app_user_ varchar(10) not null default '',
    app_date_ datetime null,
    update_user_ varchar(10) not null default '',
    update_date_ datetime null,
    unique key uk_link_goods_bind_body (corp_no_, bind_sn_, item_code_)
);

create table if not exists DiscountReason (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Subject_ varchar(50) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null
);

create table if not exists SCMSupBrand (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Brand_ varchar(30) not null,
    BrandCorpNo_ varchar(10) not null default '',
    Public_ tinyint(1) not null default 0,
    ShareMode_ int not null default 0,
    Disable_ tinyint(1) not null default 0,
    Remark_ varchar(255) not null default '',
    PYCode_ varchar(30) not null default '',
    UpdateKey_ varchar(36) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null
);

alter table PartStock add column if not exists UPControl_ int not null default 0,
    add column if not exists UpdateKey_ varchar(36) not null default '',
    add column if not exists AppUser_ varchar(10) not null default '',
    add column if not exists UpdateUser_ varchar(10) not null default '';

alter table PartInfo add column if not exists CusCode_ varchar(30) not null default '';

-- The SQL Server functions that first-commit SQL calls
create function if not exists GETDATE() returns datetime not deterministic return now();

create function if not exists NEWID() returns varchar(36) not deterministic return uuid();

-- Part attributes, part classes and object types
create table if not exists PartClass (
    UID_ bigint not null auto_increment primary key,
    Industry_ varchar(30) not null default '',
    Code_ varchar(10) not null,
    Name_ varchar(30) not null default '',
    unique key uk_partclass (Industry_, Code_)
);

create table if not exists class_attr (
    UID_ bigint not null auto_increment primary key,
    ClassCode_ varchar(10) not null,
    Code_ varchar(20) not null,
    Name_ varchar(30) not null default '',
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_class_attr (Code_)
);

create table if not exists part_attr (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    PartCode_ varchar(30) not null,
    AttrCode_ varchar(20) not null,
    Value_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_part_attr (CorpNo_, PartCode_, AttrCode_)
);

create table if not exists ourinfo (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    ShortName_ varchar(30) not null default '',
    Name_ varchar(80) not null default '',
    Industry_ varchar(30) not null default '',
    unique key uk_ourinfo (CorpNo_)
);

create table if not exists ObjType (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    PCode_ varchar(30) not null default '',
    Level_ int not null default 0,
    Name_ varchar(50) not null default '',
    Remark_ varchar(255) not null default '',
    Children_ int not null default 0,
    unique key uk_objtype (CorpNo_, Code_)
);

create table if not exists cusinfo (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    ShortName_ varchar(50) not null default '',
    Name_ varchar(80) not null default '',
    ObjType_ varchar(30) not null default '',
    Disable_ tinyint(1) not null default 0,
    unique key uk_cusinfo (CorpNo_, Code_)
);

create table if not exists supinfo (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    ShortName_ varchar(50) not null default '',
    Name_ varchar(80) not null default '',
    ObjType_ varchar(30) not null default '',
    VineCorp_ varchar(10) not null default '',
    Disable_ tinyint(1) not null default 0,
    unique key uk_supinfo (CorpNo_, Code_)
);

create table if not exists dept (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    Name_ varchar(50) not null default '',
    unique key uk_dept (CorpNo_, Code_)
);

create table if not exists TranB1H (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(2) not null default 'BC',
    TBNo_ varchar(20) not null,
    TBDate_ date null,
    CusCode_ varchar(30) not null default '',
    WHCode_ varchar(30) not null default '',
    SalesCode_ varchar(10) not null default '',
    Status_ int not null default 0,
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_tranb1h (CorpNo_, TBNo_)
);

create table if not exists TranB1B (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(30) not null,
    Desc_ varchar(80) not null default '',
    Spec_ varchar(255) not null default '',
    Unit_ varchar(10) not null default '',
    Num_ decimal(18,4) not null default 0
);

create table if not exists TranB2H (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(2) not null default 'AG',
    TBNo_ varchar(20) not null,
    TBDate_ date null,
    CusCode_ varchar(30) not null default '',
    CardNo_ varchar(30) not null default '',
    SalesCode_ varchar(10) not null default '',
    Status_ int not null default 0,
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_tranb2h (CorpNo_, TBNo_)
);

create table if not exists TranB2B (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(30) not null,
    Desc_ varchar(80) not null default '',
    Spec_ varchar(255) not null default '',
    Unit_ varchar(10) not null default '',
    Num_ decimal(18,4) not null default 0
);

create table if not exists vipcard (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    Name_ varchar(50) not null default '',
    unique key uk_vipcard (CorpNo_, Code_)
);

create table if not exists UserAccredit (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    UserCode_ varchar(10) not null,
    ObjCode_ varchar(30) not null
);

create table if not exists partsalessort (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    PartCode_ varchar(30) not null,
    SalesStatus_ int not null default 0,
    It_ int not null default 0,
    unique key uk_partsalessort (CorpNo_, PartCode_)
);

create table if not exists user_options (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    UserCode_ varchar(10) not null,
    Code_ varchar(50) not null,
    Value_ varchar(255) not null default '',
    unique key uk_user_options (CorpNo_, UserCode_, Code_)
);

create table if not exists corp_options (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(50) not null,
    Value_ varchar(255) not null default '',
    unique key uk_corp_options (CorpNo_, Code_)
);

-- Replacement parts
create table if not exists t_part_replace (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    PartCode_ varchar(30) not null,
    RePartCode_ varchar(30) not null,
    Remark_ varchar(255) not null default '',
    Disable_ tinyint(1) not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_part_replace (CorpNo_, PartCode_, RePartCode_)
);

create table if not exists t_part_replace_log (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    OrdNo_ varchar(20) not null default '',
    OrdIt_ int not null default 0,
    ReplaceType_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    RePartCode_ varchar(30) not null default '',
    Num_ decimal(18,4) not null default 0,
    ReplaceDate_ datetime null,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null
);

create table if not exists MakeListB (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBDate_ datetime null,
    OrdNo_ varchar(20) not null default '',
    OrdIt_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    NeedNum_ decimal(18,4) not null default 0,
    TakeNum_ decimal(18,4) not null default 0,
    ReqNum_ decimal(18,4) not null default 0,
    CurStock_ decimal(18,4) not null default 0,
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    key ix_makelistb (CorpNo_, OrdNo_, OrdIt_)
);

create table if not exists StockNum (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    YM_ varchar(6) not null,
    CWCode_ varchar(30) not null default '',
    PartCode_ varchar(30) not null,
    Stock_ decimal(18,4) not null default 0,
    PlanNum_ decimal(18,4) not null default 0,
    unique key uk_stocknum (CorpNo_, YM_, CWCode_, PartCode_)
);

create table if not exists TranC2H (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    TBDate_ datetime null,
    Status_ int not null default 0,
    unique key uk_tranc2h (CorpNo_, TBNo_)
);

create table if not exists TranC2B (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    Desc_ varchar(80) not null default '',
    Spec_ varchar(255) not null default '',
    Unit_ varchar(10) not null default '',
    Rate1_ decimal(18,4) not null default 1,
    Num_ decimal(18,4) not null default 0,
    Num1_ decimal(18,4) not null default 0,
    OrdNo_ varchar(20) not null default '',
    OrdIt_ int not null default 0,
    SpareNum_ decimal(18,4) not null default 0,
    OriUP_ decimal(18,4) not null default 0,
    OriAmount_ decimal(18,4) not null default 0,
    CostUP_ decimal(18,4) not null default 0,
    Remark_ varchar(255) not null default '',
    CWCode_ varchar(30) not null default '',
    Final_ tinyint(1) not null default 0,
    CurStock_ decimal(18,4) not null default 0,
    WKNo_ varchar(20) not null default '',
    ProcCode_ varchar(20) not null default '',
    key ix_tranc2b (CorpNo_, TBNo_)
);

create table if not exists t_makelistb_secondary (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    tb_no_ varchar(20) not null,
    it_ int not null default 0,
    part_code_ varchar(30) not null default '',
    proc_code_ varchar(20) not null default '',
    ass_num_ decimal(18,4) not null default 0,
    base_num_ decimal(18,4) not null default 1,
    lose_rate_ decimal(18,4) not null default 0,
    fixed_loss_ decimal(18,4) not null default 0,
    key ix_makelistb_secondary (corp_no_, tb_no_, it_)
);

create table if not exists OrdB (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    Desc_ varchar(80) not null default '',
    Spec_ varchar(255) not null default '',
    Num_ decimal(18,4) not null default 0,
    key ix_ordb (CorpNo_, TBNo_, It_)
);

-- Gathered products and their prices
alter table cusinfo add column if not exists OutUPLevel_ int not null default 0,
    add column if not exists CommonCusCode_ varchar(30) not null default '';

alter table TranB2B add column if not exists OriUP_ decimal(18,4) not null default 0;

alter table StockNum add column if not exists AvaiStock_ decimal(18,4) not null default 0;

create table if not exists OrdSupplyH (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4) not null default 'CC',
    TBNo_ varchar(20) not null,
    TBDate_ date null,
    CusCode_ varchar(30) not null default '',
    ManageNo_ varchar(30) not null default '',
    CurrencyCode_ varchar(10) not null default '',
    CurrencyRate_ decimal(18,6) not null default 1,
    EndDate_ date null,
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_ordsupplyh (CorpNo_, TBNo_)
);

create table if not exists OrdSupplyB (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(30) not null,
    Desc_ varchar(80) not null default '',
    Spec_ varchar(255) not null default '',
    Unit_ varchar(10) not null default '',
    MinNum_ decimal(18,4) not null default 0,
    MaxNum_ decimal(18,4) not null default 0,
    OriUP_ decimal(18,4) not null default 0,
    ExUP_ decimal(18,4) not null default 0,
    BoxUnit_ varchar(10) not null default '',
    BoxNum_ decimal(18,4) not null default 0,
    BoxOriUP_ decimal(18,4) not null default 0,
    BoxExUP_ decimal(18,4) not null default 0,
    DeliveryTime_ varchar(30) not null default '',
    Final_ tinyint(1) not null default 0,
    Remark_ varchar(255) not null default '',
    key ix_ordsupplyb (CorpNo_, TBNo_)
);

create table if not exists PartSupplyH (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4) not null default 'CD',
    TBNo_ varchar(20) not null,
    TBDate_ date null,
    SupCode_ varchar(30) not null default '',
    ManageNo_ varchar(30) not null default '',
    CurrencyCode_ varchar(10) not null default '',
    CurrencyRate_ decimal(18,6) not null default 1,
    TaxType_ int not null default 0,
    TaxRate_ decimal(18,4) not null default 0,
    EndDate_ date null,
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_partsupplyh (CorpNo_, TBNo_)
);

create table if not exists PartSupplyB (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(30) not null,
    Desc_ varchar(80) not null default '',
    Spec_ varchar(255) not null default '',
    Unit_ varchar(10) not null default '',
    MinNum_ decimal(18,4) not null default 0,
    MaxNum_ decimal(18,4) not null default 0,
    OriUP_ decimal(18,4) not null default 0,
    ExUP_ decimal(18,4) not null default 0,
    TaxUP_ decimal(18,4) not null default 0,
    BoxUnit_ varchar(10) not null default '',
    BoxNum_ decimal(18,4) not null default 0,
    BoxOriUP_ decimal(18,4) not null default 0,
    BoxExUP_ decimal(18,4) not null default 0,
    Final_ tinyint(1) not null default 0,
    Remark_ varchar(255) not null default '',
    key ix_partsupplyb (CorpNo_, TBNo_)
);

-- Promotion packs
create table if not exists SalesPromotionH (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4) not null default 'SP',
    TBNo_ varchar(20) not null,
    ManageNo_ varchar(30) not null default '',
    Subject_ varchar(80) not null default '',
    BeginDate_ date null,
    EndDate_ date null,
    SPType_ int not null default 0,
    PriceType_ int not null default 0,
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_salespromotionh (CorpNo_, TBNo_)
);

create table if not exists SalesPromotionB (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(30) not null,
    GoodUP_ decimal(18,4) not null default 0,
    Discount_ decimal(18,4) not null default 1,
    OriUP_ decimal(18,4) not null default 0,
    Num_ decimal(18,4) not null default 0,
    IsSpare_ tinyint(1) not null default 0,
    Final_ tinyint(1) not null default 0,
    Remark_ varchar(255) not null default '',
    key ix_salespromotionb (CorpNo_, TBNo_)
);

create table if not exists CusShareBrand (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CusCode_ varchar(30) not null,
    Brand_ varchar(30) not null,
    unique key uk_cussharebrand (CorpNo_, CusCode_, Brand_)
);

create table if not exists tbno_serial (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Prefix_ varchar(20) not null,
    Serial_ int not null default 0,
    unique key uk_tbno_serial (CorpNo_, Prefix_)
);

create table if not exists history_log (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    UserCode_ varchar(10) not null default '',
    Level_ int not null default 0,
    Log_ varchar(255) not null default '',
    AppDate_ datetime null
);

alter table cusinfo add column if not exists VineCorp_ varchar(10) not null default '';

-- Default storage locations and sales types in batch
create table if not exists stockcwlist (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CWCode_ varchar(30) not null,
    RepairedCW_ tinyint(1) not null default 0,
    unique key uk_stockcwlist (CorpNo_, CWCode_)
);

-- stock categories
create table if not exists t_part_category (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    code_ varchar(10) not null,
    name_ varchar(30) not null,
    parent_code_ varchar(10) not null default '',
    serial_no_length_ int not null default 0,
    last_code_ int not null default 0,
    remark_ varchar(100) null,
    unique key uk_t_part_category (corp_no_, code_)
);

-- Security codes, batch numbers and serial numbers, blank QR code lots
create table if not exists partsecurity (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    SecurityCode_ varchar(30) not null,
    LotNo_ varchar(20) not null default '',
    PartCode_ varchar(30) not null default '',
    CWCode_ varchar(30) not null default '',
    Status_ int not null default 0,
    OutBoxCode_ varchar(30) not null default '',
    ABNo_ varchar(20) not null default '',
    ABIt_ int not null default 0,
    BCNo_ varchar(20) not null default '',
    BCIt_ int not null default 0,
    BGNo_ varchar(20) not null default '',
    BGIt_ int not null default 0,
    AGNo_ varchar(20) not null default '',
    AGIt_ int not null default 0,
    AHNo_ varchar(20) not null default '',
    AHIt_ int not null default 0,
    BRNo_ varchar(20) not null default '',
    BRIt_ int not null default 0,
    ALNo_ varchar(20) not null default '',
    ALIt_ int not null default 0,
    ALType_ varchar(10) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_partsecurity (CorpNo_, SecurityCode_)
);

create table if not exists transecurity (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(2) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    TBDate_ datetime null,
    Final_ tinyint(1) not null default 0,
    PartCode_ varchar(30) not null default '',
    SecurityCode_ varchar(30) not null,
    ObjCode_ varchar(30) not null default '',
    CWCode_ varchar(30) not null default '',
    Remark_ varchar(255) not null default ''
);

create table if not exists partbarcode (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Barcode_ varchar(30) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    unique key uk_partbarcode (CorpNo_, Barcode_)
);

create table if not exists t_total_security (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    lot_no_ varchar(20) not null,
    total_num_ int not null default 0,
    used_num_ int not null default 0,
    unused_num_ int not null default 0,
    site_ varchar(255) not null default '',
    remark_ varchar(255) not null default '',
    create_user_ varchar(10) not null default '',
    create_time_ datetime null,
    unique key uk_total_security (corp_no_, lot_no_)
);

create table if not exists BatchNumber (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(30) not null,
    PartCode_ varchar(30) not null default '',
    ProduceDate_ datetime null,
    Num_ int not null default 0,
    unique key uk_batchnumber (CorpNo_, TBNo_)
);

create table if not exists PartUnique (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(30) not null,
    SerialNumber_ varchar(20) not null,
    Status_ int not null default 0,
    OutDate_ datetime null,
    OutObject_ varchar(100) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_partunique (SerialNumber_)
);

create table if not exists scanrecord (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null default '',
    SerialNumber_ varchar(20) not null,
    Type_ int not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null
);

-- BOM
create table if not exists TBOptions (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4) not null,
    WorkFlowEnabled_ tinyint(1) not null default 0,
    unique key uk_tboptions (CorpNo_, TB_)
);

-- Outsourced work (委外) and daily production reports: the unit prices of a process for a part
create table if not exists ProcDeputeH (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    TBDate_ date null,
    ProcCode_ varchar(20) not null default '',
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    UpdateDate_ datetime null,
    unique key uk_procdeputeh (CorpNo_, TBNo_)
);

create table if not exists ProcDeputeB (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    OriUP_ decimal(18,4) not null default 0,
    Final_ tinyint(1) not null default 0,
    key ix_procdeputeb (CorpNo_, TBNo_)
);

create table if not exists ProDayH (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    TBDate_ date null,
    unique key uk_prodayh (CorpNo_, TBNo_)
);

create table if not exists ProDayB (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    ProcCode_ varchar(20) not null default '',
    PartCode_ varchar(30) not null default '',
    OriUP_ decimal(18,4) not null default 0,
    Final_ tinyint(1) not null default 0,
    key ix_prodayb (CorpNo_, TBNo_)
);

alter table OrdB add column if not exists Finish_ int not null default 0,
    add column if not exists OutNum_ decimal(18,4) not null default 0,
    add column if not exists Final_ tinyint(1) not null default 0;
-- Departments, banks, supplier contacts, user grants
alter table dept add column if not exists Amount_ decimal(18,4) not null default 0,
    add column if not exists Disable_ tinyint(1) not null default 0,
    add column if not exists Depute_ tinyint(1) not null default 0,
    add column if not exists Positions_ varchar(255) not null default '',
    add column if not exists Remark_ varchar(255) not null default '',
    add column if not exists EfficiencyCoefficient_ decimal(18,4) not null default 0,
    add column if not exists Assignee_ varchar(10) not null default '',
    add column if not exists ObjCode_ varchar(30) not null default '',
    add column if not exists AppUser_ varchar(10) not null default '',
    add column if not exists AppDate_ datetime null,
    add column if not exists UpdateUser_ varchar(10) not null default '',
    add column if not exists UpdateDate_ datetime null,
    add column if not exists UpdateKey_ varchar(40) not null default '';

alter table s_userinfo add column if not exists DeptCode_ varchar(30) not null default '',
    add column if not exists PersonCode_ varchar(30) not null default '',
    add column if not exists Mobile_ varchar(30) not null default '';

alter table supinfo add column if not exists SupAccountBank_ varchar(80) not null default '',
    add column if not exists SupAccountNo_ varchar(50) not null default '',
    add column if not exists Contact_ varchar(30) not null default '',
    add column if not exists Mobile_ varchar(30) not null default '',
    add column if not exists Email_ varchar(80) not null default '';

create table if not exists TranD2H (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    DeptCode_ varchar(30) not null default ''
);

create table if not exists APDeptH (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    DeptCode_ varchar(30) not null default ''
);

alter table TranC2H add column if not exists DeptCode_ varchar(30) not null default '';

create table if not exists p_hr (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    Name_ varchar(30) not null default '',
    DeptCode_ varchar(30) not null default '',
    WorkStatus_ int not null default 1,
    unique key uk_p_hr (CorpNo_, Code_)
);

create table if not exists salary_dept_acc (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    dept_code_ varchar(30) not null,
    dr_acc_code_ varchar(30) not null default '',
    cr_pension_code_ varchar(30) not null default '',
    cr_unemployment_code_ varchar(30) not null default '',
    cr_medical_code_ varchar(30) not null default '',
    cr_birth_code_ varchar(30) not null default '',
    cr_injury_code_ varchar(30) not null default '',
    cr_housing_code_ varchar(30) not null default '',
    unique key uk_salary_dept_acc (corp_no_, dept_code_)
);

create table if not exists AccType2 (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    Name_ varchar(80) not null default '',
    unique key uk_acctype2 (CorpNo_, Code_)
);

create table if not exists accounting_obj (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    code_ varchar(30) not null,
    name_ varchar(80) not null default '',
    obj_type_ int not null default 0,
    unique key uk_accounting_obj (corp_no_, code_)
);

create table if not exists supcontact (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    SupCode_ varchar(30) not null,
    It_ int not null default 0,
    Contact_ varchar(30) not null default '',
    Email_ varchar(80) not null default '',
    QQ_ varchar(30) not null default '',
    Mobile_ varchar(30) not null default '',
    Remark_ varchar(255) not null default ''
);

create table if not exists sup_bank_info (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    SupCode_ varchar(30) not null,
    It_ int not null default 0,
    Code_ varchar(30) not null default '',
    Name_ varchar(80) not null default '',
    AccountBank_ varchar(80) not null default '',
    AccountNo_ varchar(50) not null default '',
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null
);

create table if not exists dept_user_permission (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    UserCode_ varchar(10) not null,
    LinkDeptCode_ varchar(30) not null
);

create table if not exists scmbank (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    It_ int not null default 0,
    Code_ varchar(30) not null default '',
    Name_ varchar(50) not null,
    Type_ int not null default 0,
    AccountName_ varchar(80) not null default '',
    AccountBank_ varchar(80) not null default '',
    AccountNo_ varchar(50) not null default '',
    IsDefault_ tinyint(1) not null default 0,
    ShareInfo_ tinyint(1) not null default 0,
    Disable_ tinyint(1) not null default 0,
    Used_ int not null default 0,
    InitAmount_ decimal(18,4) not null default 0,
    OriAmount_ decimal(18,4) not null default 0,
    Remark_ varchar(255) not null default '',
    Currency_ varchar(10) not null default '',
    PreHost_ varchar(80) not null default '',
    PrePassword_ varchar(80) not null default '',
    TermId_ varchar(30) not null default '',
    Automatic_ int not null default 0,
    DealType_ int not null default 0,
    Custid_ varchar(30) not null default '',
    Cusopr_ varchar(30) not null default '',
    AccCode_ varchar(30) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_scmbank (CorpNo_, Name_)
);

create table if not exists BankAmount (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    YM_ varchar(6) not null,
    BankCode_ varchar(50) not null,
    InitAmount_ decimal(18,4) not null default 0,
    InAmount_ decimal(18,4) not null default 0,
    OutAmount_ decimal(18,4) not null default 0,
    EndAmount_ decimal(18,4) not null default 0,
    unique key uk_bankamount (CorpNo_, YM_, BankCode_)
);

create table if not exists scmbankconfig (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Name_ varchar(50) not null,
    ConfigClass_ varchar(100) not null default '',
    ConfigContent_ text,
    unique key uk_scmbankconfig (CorpNo_, Name_)
);

create table if not exists ac_bank_init (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    ym_ varchar(6) not null,
    bank_name_ varchar(50) not null,
    amount_ decimal(18,4) not null default 0,
    final_ tinyint(1) not null default 0,
    remark_ varchar(255) not null default '',
    unique key uk_ac_bank_init (corp_no_, ym_, bank_name_)
);

create table if not exists ARCashH (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    BankName_ varchar(50) not null default ''
);

create table if not exists APCashH (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    BankName_ varchar(50) not null default ''
);

-- Part assemblies and assembly changes
create table if not exists part_assembly_h (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    code_ varchar(30) not null,
    name_ varchar(120) not null default '',
    type_ int not null default 0,
    enable_ tinyint(1) not null default 0,
    remark_ varchar(255) not null default '',
    create_user_ varchar(10) not null default '',
    create_time_ datetime null,
    update_user_ varchar(10) not null default '',
    update_time_ datetime null,
    unique key uk_part_assembly_h (corp_no_, code_)
);

create table if not exists part_assembly_b (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    code_ varchar(30) not null,
    part_code_ varchar(30) not null,
    desc_ varchar(120) not null default '',
    spec_ varchar(255) not null default '',
    ass_num_ decimal(18,4) not null default 0,
    select_ tinyint(1) not null default 0,
    remark_ varchar(255) not null default '',
    create_user_ varchar(10) not null default '',
    create_time_ datetime null,
    update_user_ varchar(10) not null default '',
    update_time_ datetime null,
    unique key uk_part_assembly_b (corp_no_, code_, part_code_)
);

create table if not exists t_assembly_change_h (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    tb_no_ varchar(30) not null,
    tb_date_ date null,
    src_code_ varchar(30) not null default '',
    manage_no_ varchar(60) not null default '',
    remark_ varchar(255) not null default '',
    status_ int not null default 0,
    final_ tinyint(1) not null default 0,
    create_user_ varchar(10) not null default '',
    create_time_ datetime null,
    update_user_ varchar(10) not null default '',
    update_time_ datetime null,
    unique key uk_t_assembly_change_h (corp_no_, tb_no_)
);

create table if not exists t_assembly_change_b (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    tb_no_ varchar(30) not null,
    it_ int not null default 0,
    opera_type_ int not null default 0,
    part_code_ varchar(30) not null default '',
    ass_num_ decimal(18,4) not null default 0,
    select_ tinyint(1) not null default 0,
    remark_ varchar(200) not null default '',
    final_ tinyint(1) not null default 0,
    create_user_ varchar(10) not null default '',
    create_time_ datetime null,
    update_user_ varchar(10) not null default '',
    update_time_ datetime null,
    key ix_t_assembly_change_b (corp_no_, tb_no_)
);

-- Promotion packs page: the user's cart of picked parts
create table if not exists shopping_cart (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    UserCode_ varchar(10) not null,
    TB_ varchar(4) not null,
    TBNo_ varchar(20) not null default '',
    Num_ int not null default 0,
    unique key uk_shopping_cart (CorpNo_, UserCode_, TB_)
);

-- Part images, attachments and the notices of their changes
create table if not exists enclosure (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    SrcType_ int not null default 0,
    Source_ varchar(50) not null default '',
    FileType_ varchar(20) not null default '',
    UrlType_ tinyint(1) not null default 0,
    FileUrl_ varchar(255) not null default '',
    FileName_ varchar(255) not null default '',
    Size_ decimal(18,4) not null default 0,
    FileTime_ datetime null,
    PartCode_ varchar(30) not null default '',
    ExternalLinks_ varchar(255) not null default '',
    Summary_ varchar(255) not null default '',
    ToppingUrl_ varchar(255) not null default '',
    NewProUrl_ varchar(255) not null default '',
    HotMeltUrl_ varchar(255) not null default '',
    SaleUrl_ varchar(255) not null default '',
    ClassicsUrl_ varchar(255) not null default '',
    PromotionUrl_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    key ix_enclosure (CorpNo_, Source_)
);
-- BOM: suppliers linked to a company
alter table supinfo add column if not exists VineCorp_ varchar(10) not null default '',
    add column if not exists Tel1_ varchar(30) not null default '';

-- The codes a customer company has for a supplier's parts
create table if not exists part_cus (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    PartCode_ varchar(30) not null,
    CusCorpNo_ varchar(10) not null,
    CusPart_ varchar(30) not null,
    key ix_part_cus (CorpNo_, PartCode_)
);

create table if not exists link_card (
    UID_ bigint not null auto_increment primary key,
    CardNo_ varchar(30) not null,
    SupCode_ varchar(10) not null,
    CusCode_ varchar(10) not null,
    DownCusCode_ varchar(30) not null default '',
    UpSupCode_ varchar(30) not null default '',
    Red_ tinyint(1) not null default 0,
    Check_ tinyint(1) not null default 0,
    AppDate_ datetime null,
    unique key uk_link_card (CardNo_)
);

create table if not exists PurH (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    TBDate_ datetime null,
    SupCode_ varchar(30) not null default '',
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    ReceiveDate_ datetime null,
    Achieve_ decimal(18,4) not null default 0,
    TOriAmount_ decimal(18,4) not null default 0,
    unique key uk_purh (CorpNo_, TBNo_)
);

create table if not exists PurB (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    Desc_ varchar(80) not null default '',
    Spec_ varchar(255) not null default '',
    Finish_ int not null default 0,
    Num_ decimal(18,4) not null default 0,
    InNum_ decimal(18,4) not null default 0,
    OriAmount_ decimal(18,4) not null default 0,
    LastInDate_ datetime null,
    key ix_purb (CorpNo_, TBNo_)
);

create table if not exists s_message (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    UserCode_ varchar(10) not null default '',
    Subject_ varchar(80) not null default '',
    Content_ text,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null
);

alter table ourinfo add column if not exists IndustryCode_ varchar(10) not null default '';

alter table cusinfo add column if not exists SalesCode_ varchar(10) not null default '';

-- price history
create table if not exists PriceChange (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    PartCode_ varchar(30) not null,
    OldInUP_ decimal(18,4) not null default 0,
    NewInUP_ decimal(18,4) not null default 0,
    OldOutUP_ decimal(18,4) not null default 0,
    NewOutUP_ decimal(18,4) not null default 0,
    OldOutUP2_ decimal(18,4) not null default 0,
    NewOutUP2_ decimal(18,4) not null default 0,
    OldListUP_ decimal(18,4) not null default 0,
    NewListUP_ decimal(18,4) not null default 0,
    UpdateKey_ varchar(40) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    key ix_pricechange (CorpNo_, PartCode_, UpdateDate_)
);

-- Part master, the merge of part codes (TAppPartInfo.DuplicateProduct): the merges made,
-- and the lines of the tables whose part codes a merge moves (only their keys here; extend them)
create table if not exists DuplicateProduct (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    DisablePartCode_ varchar(30) not null,
    PartCode_ varchar(30) not null,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateKey_ varchar(36) not null default '',
    key ix_duplicateproduct (CorpNo_, DisablePartCode_)
);

create table if not exists PartCWList (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_partcwlist (CorpNo_, PartCode_)
);

create table if not exists PartWithoutScan (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_partwithoutscan (CorpNo_, PartCode_)
);

create table if not exists ScanBCB (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_scanbcb (CorpNo_, PartCode_)
);

create table if not exists TranA2B (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_trana2b (CorpNo_, PartCode_)
);

create table if not exists TranB3B (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_tranb3b (CorpNo_, PartCode_)
);

create table if not exists TranHAE (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_tranhae (CorpNo_, PartCode_)
);

create table if not exists TranD2B (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_trand2b (CorpNo_, PartCode_)
);

create table if not exists TranDEB (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_trandeb (CorpNo_, PartCode_)
);

create table if not exists stepdeputeb (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_stepdeputeb (CorpNo_, PartCode_)
);

create table if not exists PartAreaD (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_partaread (CorpNo_, PartCode_)
);

create table if not exists t_lotno_detail (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_t_lotno_detail (CorpNo_, PartCode_)
);

create table if not exists t_lotno_total (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_t_lotno_total (CorpNo_, PartCode_)
);

create table if not exists t_proday_detail (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null default '',
    It_ int not null default 0,
    PartCode_ varchar(30) not null default '',
    key ix_t_proday_detail (CorpNo_, PartCode_)
);

create table if not exists part_sup (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    SupCode_ varchar(30) not null default '',
    SupCorpNo_ varchar(10) not null default '',
    SupPart_ varchar(30) not null default '',
    PartCode_ varchar(30) not null default '',
    key ix_part_sup (CorpNo_, SupCorpNo_, SupPart_)
);

create table if not exists SCMNetAccredit (
    UID_ bigint not null auto_increment primary key,
    SupCode_ varchar(10) not null,
    CusCode_ varchar(10) not null,
    DownCusCode_ varchar(30) not null default '',
    Final_ tinyint(1) not null default 0,
    key ix_scmnetaccredit (SupCode_, CusCode_)
);

create table if not exists t_barcode_prefix (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    prefix_ varchar(20) not null,
    type_ int not null default 0,
    unique key uk_barcode_prefix (corp_no_, prefix_, type_)
);

-- dashboard cards and part statistics
create table if not exists user_access (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    UserCode_ varchar(10) not null,
    ProcCode_ varchar(50) not null,
    unique key uk_user_access (CorpNo_, UserCode_, ProcCode_)
);

create table if not exists sys_sample_data (
    UID_ bigint not null auto_increment primary key,
    Code_ varchar(50) not null,
    Data_ text null,
    unique key uk_sys_sample_data (Code_)
);

-- Code classes, coding principles and spec codes
create table if not exists codeclass (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    Name_ varchar(80) not null default '',
    MaxLength_ int not null default 0,
    FlowLen_ int not null default 0,
    LastNo_ varchar(30) not null default '',
    ClassifyLastNo_ varchar(255) not null default '',
    Final_ tinyint(1) not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_codeclass (CorpNo_, Code_)
);

create table if not exists code_class_inventory (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    Type_ int not null default 0,
    SpecCode_ varchar(30) not null default '',
    It_ int not null default 0,
    ProcCode_ varchar(30) not null default '',
    PartCode_ varchar(30) not null default '',
    AssNum_ decimal(18,6) not null default 0,
    BaseNum_ decimal(18,6) not null default 1,
    Unit_ varchar(10) not null default '',
    LoseRate_ decimal(18,6) not null default 0,
    Remark_ varchar(255) not null default '',
    Final_ tinyint(1) not null default 0,
    MainMaterial_ tinyint(1) not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null
);

create table if not exists codeprincipleh (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    Name_ varchar(80) not null default '',
    ClassCode_ varchar(30) not null default '',
    CategoryCode_ varchar(30) not null default '',
    CodeDesc_ varchar(255) not null default '',
    CodeLen_ int not null default 0,
    FlowLen_ int not null default 0,
    Rule_ varchar(80) not null default '',
    Unit_ varchar(10) not null default '',
    Unit1_ varchar(10) not null default '',
    Rate1_ decimal(18,6) not null default 1,
    Brand_ varchar(30) not null default '',
    Class1_ varchar(30) not null default '',
    Class2_ varchar(30) not null default '',
    Class3_ varchar(30) not null default '',
    CWCode_ varchar(30) not null default '',
    PartSource_ int not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_codeprincipleh (CorpNo_, Code_)
);

create table if not exists codeprincipleb (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    It_ int not null default 0,
    Type_ int not null default 0,
    SpecCode_ varchar(30) not null default '',
    SpecName_ varchar(80) not null default '',
    Size_ int not null default 0,
    SpecNameIt_ int not null default 0,
    IsPartCode_ tinyint(1) not null default 0,
    IsDescName_ tinyint(1) not null default 0,
    IsSpecName_ tinyint(1) not null default 0,
    IsSelect_ tinyint(1) not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null
);

create table if not exists partspech (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    Name_ varchar(80) not null default '',
    CodeLen_ int not null default 0,
    Remark_ varchar(255) not null default '',
    Final_ tinyint(1) not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_partspech (CorpNo_, Code_)
);

create table if not exists partspecb (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    It_ int not null default 0,
    Type_ int not null default 0,
    SpecCode_ varchar(30) not null default '',
    Description_ varchar(255) not null default '',
    ProcCode_ varchar(30) not null default '',
    PartCode_ varchar(30) not null default '',
    AssNum_ decimal(18,6) not null default 0,
    BaseNum_ decimal(18,6) not null default 1,
    Unit_ varchar(10) not null default '',
    LoseRate_ decimal(18,6) not null default 0,
    Remark_ varchar(255) not null default '',
    Final_ tinyint(1) not null default 0,
    MainMaterial_ tinyint(1) not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null
);

-- Part catalog and brands
alter table SCMSupBrand add column if not exists It_ int not null default 0,
    add column if not exists StockShare_ tinyint(1) not null default 0,
    add column if not exists BrandLogo_ varchar(255) not null default '';

alter table ourinfo add column if not exists BookImage_ varchar(255) not null default '';

create table if not exists ShoppingCart (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    UserCode_ varchar(10) not null,
    PartCode_ varchar(30) not null,
    Desc_ varchar(80) not null default '',
    Spec_ varchar(255) not null default '',
    Unit_ varchar(10) not null default '',
    Unit1_ varchar(10) not null default '',
    Rate1_ decimal(18,4) not null default 1,
    Num1_ decimal(18,4) not null default 0,
    Num_ decimal(18,4) not null default 0,
    SpareNum_ decimal(18,4) not null default 0,
    GoodUP_ decimal(18,4) not null default 0,
    Discount_ decimal(18,4) not null default 1,
    OriUP_ decimal(18,4) not null default 0,
    OriAmount_ decimal(18,4) not null default 0,
    UPControl_ int not null default 0,
    Remark_ varchar(255) not null default '',
    CWCode_ varchar(30) not null default '',
    CurStock_ decimal(18,4) not null default 0,
    SPNo_ varchar(20) not null default '',
    BoxSales_ tinyint(1) not null default 0,
    key ix_shoppingcart (CorpNo_, UserCode_)
);

-- Alliance members, link applications, downstream adverts, student files
alter table link_card add column if not exists ApplyCorp_ varchar(10) not null default '';

alter table ourinfo add column if not exists Contact_ varchar(30) not null default '',
    add column if not exists Tel_ varchar(30) not null default '',
    add column if not exists CorpNoType_ int not null default 0;

alter table cusinfo add column if not exists Contact_ varchar(30) not null default '',
    add column if not exists Mobile_ varchar(30) not null default '',
    add column if not exists Tel1_ varchar(30) not null default '';

alter table vipcard add column if not exists Phone_ varchar(30) not null default '',
    add column if not exists Tel1_ varchar(30) not null default '',
    add column if not exists BirthDay_ date null,
    add column if not exists Address_ varchar(255) not null default '',
    add column if not exists Remark_ varchar(255) not null default '',
    add column if not exists Status_ int not null default 0;

alter table TranB2H add column if not exists Final_ tinyint(1) not null default 0;

create table if not exists studentfile (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CusCorpNo_ varchar(10) not null default '',
    CusCode_ varchar(30) not null default '',
    BENo_ varchar(20) not null default '',
    StudentName_ varchar(30) not null default '',
    Sex_ int not null default 0,
    BirthDay_ date null,
    Grade_ int not null default 0,
    GradeDiff_ int not null default 0,
    School_ varchar(80) not null default '',
    IDNumber_ varchar(30) not null default '',
    ParentName_ varchar(30) not null default '',
    Mobile_ varchar(30) not null default '',
    Address_ varchar(255) not null default '',
    Remark_ varchar(255) not null default '',
    Final_ tinyint(1) not null default 0,
    AppDate_ datetime null,
    key ix_studentfile (CorpNo_, CusCorpNo_)
);

-- Sales targets, daily and by period, with customer sales
create table if not exists t_part_day_target (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CWGroup_ varchar(30) not null default '',
    PartCode_ varchar(30) not null,
    DayTarget_ decimal(18,4) not null default 0,
    DayTarget7_ decimal(18,4) not null default 0,
    DayCoefficient_ decimal(18,4) not null default 1,
    DayMultiple_ decimal(18,4) not null default 20,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_part_day_target (CorpNo_, CWGroup_, PartCode_)
);

create table if not exists t_part_period_target (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Year_ varchar(4) not null,
    PartCode_ varchar(30) not null,
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    SaleDate_ date null,
    FinishDate_ date null,
    AnnualNum_ decimal(18,4) not null default 0,
    SaleDays_ int not null default 0,
    FirstPurNum_ decimal(18,4) not null default 0,
    FirstReceiveDate_ date null,
    CountInNum_ decimal(18,4) not null default 0,
    CountSaleNum_ decimal(18,4) not null default 0,
    DayAvgTarget_ decimal(18,4) not null default 0,
    DayAvgSaleNum_ decimal(18,4) not null default 0,
    DayAvgRate_ decimal(18,4) not null default 0,
    TotalRate_ decimal(18,4) not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_part_period_target (CorpNo_, Year_, PartCode_)
);

create table if not exists t_part_way_stock (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CusCode_ varchar(30) not null default '',
    PartCode_ varchar(30) not null,
    CWCode_ varchar(30) not null default '',
    Stock_ decimal(18,4) not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null
);

create table if not exists t_part_way_sku (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Sku_ varchar(60) not null,
    PartCode_ varchar(30) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_part_way_sku (CorpNo_, Sku_)
);

create table if not exists t_part_way_cw (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    DefaultCW_ varchar(30) not null,
    CWCode_ varchar(30) not null default '',
    unique key uk_part_way_cw (CorpNo_, DefaultCW_)
);

create table if not exists t_part_way_sale (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CusCode_ varchar(30) not null default '',
    ManageNo_ varchar(60) not null default '',
    PartCode_ varchar(30) not null,
    CWCode_ varchar(30) not null default '',
    TBDate_ date null,
    Num_ decimal(18,4) not null default 0,
    OriUP_ decimal(18,4) not null default 0,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null
);

create table if not exists cussales (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CusCode_ varchar(30) not null,
    SalesCode_ varchar(30) not null,
    Level_ varchar(2) not null default '1',
    Source_ int not null default 0,
    Status_ int not null default 0,
    Remark_ varchar(100) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_cussales (CorpNo_, CusCode_, SalesCode_)
);

create table if not exists custarget (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Year_ int not null,
    CusCode_ varchar(30) not null,
    SalesCode_ varchar(30) not null default '',
    Target_ decimal(18,4) not null default 0,
    unique key uk_custarget (CorpNo_, Year_, CusCode_)
);

create table if not exists p_owner_info (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    cus_code_ varchar(30) not null,
    owner_name_ varchar(50) not null default '',
    owner_user_code_ varchar(10) not null default ''
);

create table if not exists currencyh (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(10) not null,
    Name_ varchar(30) not null default '',
    NewRate_ decimal(18,6) not null default 1,
    unique key uk_currencyh (CorpNo_, Code_)
);

create table if not exists TranA2H (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(2) not null default 'AB',
    TBNo_ varchar(20) not null,
    TBDate_ date null,
    Status_ int not null default 0,
    unique key uk_trana2h (CorpNo_, TBNo_)
);

create table if not exists TranB3H (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    TarWHCode_ varchar(30) not null default '',
    EndWHCode_ varchar(30) not null default '',
    Status_ int not null default 0,
    unique key uk_tranb3h (CorpNo_, TBNo_)
);

alter table stockcwlist add column if not exists Group_ varchar(30) not null default '';
alter table cusinfo add column if not exists Currency_ varchar(10) not null default '';
alter table TranA2B add column if not exists Num_ decimal(18,4) not null default 0;
alter table TranB3B add column if not exists ManageNo_ varchar(60) not null default '';
alter table TranB2H add column if not exists ID_ varchar(36) not null default '',
    add column if not exists RecCode_ varchar(30) not null default '',
    add column if not exists WHCode_ varchar(30) not null default '',
    add column if not exists PayType_ int not null default 0,
    add column if not exists Currency_ varchar(10) not null default '',
    add column if not exists ExRate_ decimal(18,6) not null default 1,
    add column if not exists Tax_ decimal(18,4) not null default 0,
    add column if not exists CashAmount_ decimal(18,4) not null default 0,
    add column if not exists TOriAmount_ decimal(18,4) not null default 0,
    add column if not exists Final_ tinyint(1) not null default 0;
alter table TranB2B add column if not exists Unit1_ varchar(10) not null default '',
    add column if not exists Rate1_ decimal(18,4) not null default 1,
    add column if not exists Num1_ decimal(18,4) not null default 0,
    add column if not exists SpareNum_ decimal(18,4) not null default 0,
    add column if not exists UPControl_ int not null default 0,
    add column if not exists GoodUP_ decimal(18,4) not null default 0,
    add column if not exists Discount_ decimal(18,4) not null default 1,
    add column if not exists OriAmount_ decimal(18,4) not null default 0,
    add column if not exists CWCode_ varchar(30) not null default '',
    add column if not exists CurStock_ decimal(18,4) not null default 0,
    add column if not exists Remark_ varchar(255) not null default '',
    add column if not exists Final_ tinyint(1) not null default 0;
-- BOM: materials that may replace others, the company's logos
create table if not exists t_material_replace (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    tb_no_ varchar(20) not null,
    part_code_ varchar(30) not null,
    repart_code_ varchar(30) not null,
    remark_ varchar(255) not null default '',
    enable_ tinyint(1) not null default 1,
    create_user_ varchar(10) not null default '',
    create_time_ datetime null,
    update_user_ varchar(10) not null default '',
    update_time_ datetime null,
    unique key uk_material_replace (corp_no_, tb_no_, part_code_, repart_code_)
);

alter table ourinfo add column if not exists Logo_ varchar(255) not null default '',
    add column if not exists ReportLogo_ varchar(255) not null default '';

alter table BOML2 add column if not exists Remark_ varchar(255) not null default '';

create table if not exists OrdH (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(2) not null default 'OD',
    TBNo_ varchar(20) not null,
    TBDate_ datetime null,
    CusCode_ varchar(30) not null default '',
    ManageNo_ varchar(30) not null default '',
    Status_ int not null default 0,
    Remark_ varchar(255) not null default '',
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    UpdateUser_ varchar(10) not null default '',
    UpdateDate_ datetime null,
    unique key uk_ordh (CorpNo_, TBNo_)
);

-- Sales quotes: customer contacts, and the quotes a cloud warehouse pushed to its customers
alter table cusinfo add column if not exists Tel1_ varchar(30) not null default '',
    add column if not exists Address_ varchar(255) not null default '',
    add column if not exists Fax_ varchar(30) not null default '',
    add column if not exists Contact_ varchar(30) not null default '',
    add column if not exists Mobile_ varchar(30) not null default '',
    add column if not exists FreightWay_ varchar(30) not null default '',
    add column if not exists Currency_ varchar(10) not null default '';

create table if not exists t_csm_tran_cc (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    cus_corp_no_ varchar(10) not null default '',
    cc_no_ varchar(20) not null,
    key ix_t_csm_tran_cc (corp_no_, cc_no_)
);

-- Part records and MRP detail: the document heads and lines the MRP figures and the
-- month's sales and purchases are read from, sales forecasts, order templates
alter table OrdH add column if not exists Final_ tinyint(1) not null default 0;
alter table OrdB add column if not exists CWCode_ varchar(30) not null default '',
    add column if not exists MRPDisable_ tinyint(1) not null default 0,
    add column if not exists MakeNum_ decimal(18,4) not null default 0,
    add column if not exists InNum_ decimal(18,4) not null default 0,
    add column if not exists MKFinish_ int not null default 0;
alter table TranA2H add column if not exists ManageNo_ varchar(30) not null default '',
    add column if not exists Final_ tinyint(1) not null default 0,
    add column if not exists UpdateUser_ varchar(10) not null default '',
    add column if not exists UpdateDate_ datetime null;
alter table TranA2B add column if not exists Num_ decimal(18,4) not null default 0,
    add column if not exists OriAmount_ decimal(18,4) not null default 0,
    add column if not exists CWCode_ varchar(30) not null default '',
    add column if not exists PurNo_ varchar(20) not null default '';
alter table PurH add column if not exists TB_ varchar(2) not null default 'DA',
    add column if not exists TBDate_ datetime null,
    add column if not exists ManageNo_ varchar(30) not null default '',
    add column if not exists Final_ tinyint(1) not null default 0,
    add column if not exists MakeToDA_ tinyint(1) not null default 0,
    add column if not exists UpdateUser_ varchar(10) not null default '',
    add column if not exists UpdateDate_ datetime null;
alter table PurB add column if not exists Num_ decimal(18,4) not null default 0,
    add column if not exists InNum_ decimal(18,4) not null default 0,
    add column if not exists CWCode_ varchar(30) not null default '';
alter table TranB1H add column if not exists ManageNo_ varchar(30) not null default '',
    add column if not exists Final_ tinyint(1) not null default 0,
    add column if not exists RecCode_ varchar(30) not null default '',
    add column if not exists ScanStatus_ int not null default 0,
    add column if not exists PayRemark_ varchar(255) not null default '',
    add column if not exists Logistics_ varchar(80) not null default '',
    add column if not exists FastMail_ varchar(80) not null default '',
    add column if not exists FreightWay_ varchar(30) not null default '',
    add column if not exists PayType_ int not null default 0,
    add column if not exists CashAmount_ decimal(18,4) not null default 0,
    add column if not exists FastAmount_ decimal(18,4) not null default 0,
    add column if not exists BankAmount_ decimal(18,4) not null default 0;
alter table TranB1B add column if not exists OriAmount_ decimal(18,4) not null default 0,
    add column if not exists CWCode_ varchar(30) not null default '',
    add column if not exists OrdNo_ varchar(20) not null default '';
alter table TranB2H add column if not exists ManageNo_ varchar(30) not null default '',
    add column if not exists Final_ tinyint(1) not null default 0;
alter table TranB2B add column if not exists OriAmount_ decimal(18,4) not null default 0,
    add column if not exists CWCode_ varchar(30) not null default '',
    add column if not exists BCNo_ varchar(20) not null default '';
alter table TranC2H add column if not exists TB_ varchar(2) not null default 'BA',
    add column if not exists ManageNo_ varchar(30) not null default '',
    add column if not exists Final_ tinyint(1) not null default 0,
    add column if not exists UpdateUser_ varchar(10) not null default '',
    add column if not exists UpdateDate_ datetime null;
alter table TranC2B add column if not exists TakeNum_ decimal(18,4) not null default 0,
    add column if not exists MLFinish_ int not null default 0;
alter table MakeListB add column if not exists Finish_ int not null default 0;
alter table PartStock add column if not exists PlanNum_ decimal(18,4) not null default 0;
create table if not exists saleforecast (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Year_ varchar(4) not null,
    SalesCode_ varchar(10) not null default '',
    PartCode_ varchar(30) not null default '',
    Finish_ int not null default 0,
    Group_ int not null default 0,
    CurrentMonth1_ decimal(18,4) not null default 0,
    OrdNum1_ decimal(18,4) not null default 0,
    OutNum1_ decimal(18,4) not null default 0,
    AdjustNum1_ decimal(18,4) not null default 0,
    CurrentMonth2_ decimal(18,4) not null default 0,
    OrdNum2_ decimal(18,4) not null default 0,
    OutNum2_ decimal(18,4) not null default 0,
    AdjustNum2_ decimal(18,4) not null default 0,
    CurrentMonth3_ decimal(18,4) not null default 0,
    OrdNum3_ decimal(18,4) not null default 0,
    OutNum3_ decimal(18,4) not null default 0,
    AdjustNum3_ decimal(18,4) not null default 0,
    CurrentMonth4_ decimal(18,4) not null default 0,
    OrdNum4_ decimal(18,4) not null default 0,
    OutNum4_ decimal(18,4) not null default 0,
    AdjustNum4_ decimal(18,4) not null default 0,
    CurrentMonth5_ decimal(18,4) not null default 0,
    OrdNum5_ decimal(18,4) not null default 0,
    OutNum5_ decimal(18,4) not null default 0,
    AdjustNum5_ decimal(18,4) not null default 0,
    CurrentMonth6_ decimal(18,4) not null default 0,
    OrdNum6_ decimal(18,4) not null default 0,
    OutNum6_ decimal(18,4) not null default 0,
    AdjustNum6_ decimal(18,4) not null default 0,
    CurrentMonth7_ decimal(18,4) not null default 0,
    OrdNum7_ decimal(18,4) not null default 0,
    OutNum7_ decimal(18,4) not null default 0,
    AdjustNum7_ decimal(18,4) not null default 0,
    CurrentMonth8_ decimal(18,4) not null default 0,
    OrdNum8_ decimal(18,4) not null default 0,
    OutNum8_ decimal(18,4) not null default 0,
    AdjustNum8_ decimal(18,4) not null default 0,
    CurrentMonth9_ decimal(18,4) not null default 0,
    OrdNum9_ decimal(18,4) not null default 0,
    OutNum9_ decimal(18,4) not null default 0,
    AdjustNum9_ decimal(18,4) not null default 0,
    CurrentMonth10_ decimal(18,4) not null default 0,
    OrdNum10_ decimal(18,4) not null default 0,
    OutNum10_ decimal(18,4) not null default 0,
    AdjustNum10_ decimal(18,4) not null default 0,
    CurrentMonth11_ decimal(18,4) not null default 0,
    OrdNum11_ decimal(18,4) not null default 0,
    OutNum11_ decimal(18,4) not null default 0,
    AdjustNum11_ decimal(18,4) not null default 0,
    CurrentMonth12_ decimal(18,4) not null default 0,
    OrdNum12_ decimal(18,4) not null default 0,
    OutNum12_ decimal(18,4) not null default 0,
    AdjustNum12_ decimal(18,4) not null default 0,
    key ix_saleforecast (CorpNo_, Year_, PartCode_)
);
create table if not exists t_184009_template (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    PartCode_ varchar(30) not null default '',
    TemplateType_ int not null default 0
);
alter table part_cus add column if not exists CusCode_ varchar(30) not null default '';
alter table cusinfo add column if not exists Discount_ decimal(18,4) not null default 1;

-- Purchase quotes
alter table PurB add column if not exists OriUP_ decimal(18,4) not null default 0;
alter table PurH add column if not exists AppDate_ datetime null;
alter table supinfo add column if not exists TaxType_ int not null default 0,
    add column if not exists TaxRate_ decimal(18,4) not null default 0,
    add column if not exists Currency_ varchar(10) not null default '',
    add column if not exists Depute_ tinyint(1) not null default 0;

create table if not exists sync_erp (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TranType_ varchar(30) not null default '',
    TBNo_ varchar(20) not null default '',
    Data_ mediumtext,
    AppUser_ varchar(10) not null default '',
    AppDate_ datetime null,
    key ix_sync_erp (CorpNo_, TranType_)
);

create table if not exists csm_tran_cd (
    UID_ bigint not null auto_increment primary key,
    csm_corp_no_ varchar(10) not null,
    corp_no_ varchar(10) not null default '',
    cd_no_ varchar(20) not null,
    create_time_ datetime null,
    key ix_csm_tran_cd (csm_corp_no_, cd_no_)
);

create table if not exists p_cost_estimate_h (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    tb_ varchar(4) not null default 'CO',
    tb_no_ varchar(20) not null,
    tb_date_ date null,
    cus_code_ varchar(30) not null default '',
    part_code_ varchar(30) not null default '',
    manage_no_ varchar(30) not null default '',
    num_ decimal(18,4) not null default 1,
    amount_ decimal(18,4) not null default 0,
    total_amount_ decimal(18,4) not null default 0,
    status_ int not null default 0,
    remark_ varchar(255) not null default '',
    create_user_ varchar(10) not null default '',
    create_time_ datetime null,
    update_user_ varchar(10) not null default '',
    update_time_ datetime null,
    unique key uk_p_cost_estimate_h (corp_no_, tb_no_)
);

create table if not exists p_cost_estimate_b (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    tb_no_ varchar(20) not null,
    it_ int not null default 0,
    part_code_ varchar(30) not null default '',
    proc_code_ varchar(30) not null default '',
    genre_code_ varchar(30) not null default '',
    unit_ varchar(10) not null default '',
    ass_num_ decimal(18,4) not null default 0,
    base_num_ int not null default 1,
    lose_rate_ decimal(18,4) not null default 0,
    fixed_loss_ decimal(18,4) not null default 0,
    price_ decimal(18,4) not null default 0,
    amount_ decimal(18,4) not null default 0,
    main_material_ tinyint(1) not null default 0,
    final_ tinyint(1) not null default 0,
    remark_ varchar(255) not null default '',
    obj_tb_ varchar(4) null,
    obj_no_ varchar(20) null,
    obj_it_ int null,
    create_user_ varchar(10) not null default '',
    create_time_ datetime null,
    update_user_ varchar(10) not null default '',
    update_time_ datetime null,
    key ix_p_cost_estimate_b (corp_no_, tb_no_),
    key ix_p_cost_estimate_b_obj (corp_no_, obj_no_)
);

create table if not exists part_gre (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null,
    SupCode_ varchar(30) not null default '',
    SupCorpNo_ varchar(10) not null default '',
    PartCode_ varchar(30) not null default '',
    key ix_part_gre (CorpNo_, SupCode_, PartCode_)
);

-- Upstream and downstream part sync and code compare
alter table TranB1B add column if not exists SpareNum_ decimal(18,4) not null default 0,
    add column if not exists OriUP_ decimal(18,4) not null default 0,
    add column if not exists OriAmount_ decimal(18,4) not null default 0;
alter table part_sup add column if not exists AppUser_ varchar(10) not null default '',
    add column if not exists AppDate_ datetime null,
    add column if not exists UpdateUser_ varchar(10) not null default '',
    add column if not exists UpdateDate_ datetime null;
alter table part_gre add column if not exists SupPart_ varchar(30) not null default '';

-- Upstream part code compare: the link card a brand is shared under, sales lines
-- in force
alter table CusShareBrand add column if not exists LinkCard_ varchar(30) not null default '';

alter table TranB1B add column if not exists Final_ tinyint(1) not null default 0;
alter table TranB2B add column if not exists Final_ tinyint(1) not null default 0;
alter table cusinfo add column if not exists SalesArea_ varchar(30) not null default '',
    add column if not exists CusType_ varchar(30) not null default '';
alter table TranA2H add column if not exists SupCode_ varchar(30) not null default '';

create table if not exists s_currentuser (
    UID_ bigint not null auto_increment primary key,
    CorpNo_ varchar(10) not null default '',
    UserCode_ varchar(10) not null default '',
    ParamValue_ varchar(30) not null default '',
    LoginTime_ datetime null
);
