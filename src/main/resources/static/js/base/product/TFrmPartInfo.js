// 商品资料维护: the batch actions of the list, on the parts ticked in form2.

// Posts the ticked parts to the action (修改商品类别, 停用料号, ...).
function switchAction(action) {
    postChecked('form2', action, {});
}

// 商品属性维护: export the attributes of the listed parts, import them back from the sheet.
function maintainByServeice(exportKey, service) {
    excelBox('attributeBox', 'TFrmPartInfo.exportAttribute?service=' + encodeURIComponent(service) + '&exportKey='
        + encodeURIComponent(exportKey), 'TFrmPartInfo.importAttributeExcel', { importFile: 'true' }, '导出商品属性', '导入商品属性');
}

// 商品批次维护: export the listed parts, import the changed sheet back.
function batchUpdatePart(service, exportKey) {
    excelBox('batchPartBox', 'TFrmPartInfo.exportBatchPart?service=' + encodeURIComponent(service) + '&exportKey='
        + encodeURIComponent(exportKey), 'TFrmPartInfo.importBatchPartExcel', { importBatchPartFile: 'true' }, '导出商品资料', '导入商品资料');
}

// Prints the labels of the ticked parts (type idCode1..idCode4) as a PDF.
function print(service, exportKey, type) {
    var codes = [];
    document.querySelectorAll('#form2 input[name="checkBoxName"]:checked').forEach(function (box) {
        codes.push(box.value);
    });
    if (codes.length === 0) {
        alert('请先选择商品！');
        return;
    }
    window.open('TFrmPartInfo.printBarCodePDF?type=' + encodeURIComponent(type) + '&code='
        + encodeURIComponent(JSON.stringify(codes)));
}

// The cloud warehouse picker: asks for the company code of the warehouse and hands it on.
function showCsmCorpNoDialog(input, callback) {
    var code = prompt('请输入云仓企业代码', input && input.value ? input.value : '');
    if (code === null || code.trim() === '')
        return;
    if (input && input.value !== undefined)
        input.value = code.trim();
    if (typeof callback === 'function')
        callback({ corpNo: code.trim() });
}

// Posts the ticked parts of the form to the action, with the company picked (asyncCorpNo).
function submitFinish(action, formId, row) {
    postChecked(formId, action, { asyncCorpNo: row.corpNo });
}
