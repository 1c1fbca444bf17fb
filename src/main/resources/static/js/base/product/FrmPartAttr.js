// 大类属性批次维护: export the attributes of the parts of the class, or import them from an Excel file.
function batchUpdateAttr(class1, partCode) {
    excelBox('batchAttr', 'FrmPartAttr.export?class1=' + encodeURIComponent(class1), 'FrmPartAttr.importExcel',
        { partCode: partCode, class1: class1, importBatchAttrFile: 'true' }, '导出商品属性', '导入商品属性');
}
