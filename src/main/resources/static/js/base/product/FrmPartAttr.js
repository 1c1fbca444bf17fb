// 大类属性批次维护: export the attributes of the parts of the class, or import them from an Excel file.
function batchUpdateAttr(class1, partCode) {
    var box = document.getElementById('batchAttr');
    if (box) {
        box.style.display = box.style.display === 'none' ? '' : 'none';
        return;
    }
    box = document.createElement('div');
    box.id = 'batchAttr';
    var exportButton = document.createElement('button');
    exportButton.type = 'button';
    exportButton.textContent = '导出商品属性';
    var result = document.createElement('div');
    exportButton.onclick = function () {
        fetch('FrmPartAttr.export?class1=' + encodeURIComponent(class1)).then(function (resp) {
            return resp.json();
        }).then(function (data) {
            result.textContent = data.message;
        });
    };
    var form = document.createElement('form');
    form.method = 'post';
    form.enctype = 'multipart/form-data';
    form.action = 'FrmPartAttr.importExcel';
    [['partCode', partCode], ['class1', class1], ['importBatchAttrFile', 'true']].forEach(function (item) {
        var input = document.createElement('input');
        input.type = 'hidden';
        input.name = item[0];
        input.value = item[1];
        form.appendChild(input);
    });
    var file = document.createElement('input');
    file.type = 'file';
    file.name = 'file';
    file.accept = '.xls';
    var submit = document.createElement('button');
    submit.textContent = '导入商品属性';
    form.appendChild(file);
    form.appendChild(submit);
    box.appendChild(exportButton);
    box.appendChild(result);
    box.appendChild(form);
    document.body.insertBefore(box, document.body.querySelector('main'));
}
