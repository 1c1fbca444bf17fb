// 修改销售类别: asks for the sales type and sets it on the ticked parts.
function updateSales(formId, submit, pageno, corpNo) {
    var types = '0 普通, 1 新品, 2 热销, 3 特价, 4 经典' + (corpNo === '194005' ? ', 5 外发' : '');
    var salesStatus = prompt('请输入销售类别：' + types);
    if (salesStatus === null)
        return;
    postChecked(formId, 'TFrmBatchPartSales.updatePartSales',
        { salesStatus: salesStatus, submit: submit, pageno: pageno });
}

// 维护商品下架: takes the ticked parts off the shelf (OK) or puts them back (Cancel).
function updateLowerShelf(formId, submit, pageno) {
    var lowerShelf = confirm('确定：商品下架；取消：商品上架');
    postChecked(formId, 'TFrmBatchPartSales.updateLowerShelf',
        { lowerShelf: lowerShelf ? 'true' : 'false', submit: submit, pageno: pageno });
}
