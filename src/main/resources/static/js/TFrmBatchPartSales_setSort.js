// 批次维护商品次序: export the listed parts with their order, or import a changed order from an Excel file.
function batchUpPartSales(service, exportKey) {
    excelBox('batchSort', 'TFrmBatchPartSales.exportPartSales?service=' + encodeURIComponent(service) + '&exportKey='
        + encodeURIComponent(exportKey), 'TFrmBatchPartSales.importPartSalesExcel', { importBatchPartFile: 'true' },
        '导出商品次序', '导入商品次序');
}
