// The BOM page: its head, the products it is for, and the copy of it for another product.

// Asks for the product of the copy, then has the page copy the BOM for it.
function copyBOM(tbNo) {
    var partCode = prompt('请输入新BOM表的产品编号：');
    if (partCode)
        location.href = 'TFrmBOM.copyBOM?copyTBNo=' + encodeURIComponent(tbNo) + '&partCode='
            + encodeURIComponent(partCode);
}

// Deletes the line (its number) through the page's action once confirmed, then shows the page again.
function deleteAlter(url, it) {
    if (!confirm('确认删除？'))
        return;
    fetch(url + (url.indexOf('?') < 0 ? '?' : '&') + 'it=' + it).then(function () {
        location.reload();
    });
}

// The object the BOM is for (a customer or a supplier code), typed in.
function showBOMObjDialog(input) {
    var code = prompt('请输入适用对象（客户或供应商代码）：', input.value);
    if (code !== null)
        input.value = code;
}

// Saves the BOM's head by itself every that many seconds (0: only on demand).
function initTran(seconds) {
    seconds = parseInt(seconds, 10);
    if (seconds > 0)
        setInterval(function () {
            submitForm('head', 'save');
        }, seconds * 1000);
}
