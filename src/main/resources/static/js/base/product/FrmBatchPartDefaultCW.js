// 修改商品储位: asks for the storage place and sets it on the ticked parts.
function updateDefaultCW(formId, submit, pageno) {
    var defaultCW = prompt('请输入商品储位');
    if (defaultCW === null)
        return;
    postChecked(formId, 'FrmBatchPartDefaultCW.updatePartDefaultCW',
        { defaultCW: defaultCW, submit: submit, pageno: pageno });
}
