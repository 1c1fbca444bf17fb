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

// The select page of the BOMs made at once from one: the ticked products go to the next step.
function initNextStep() {
    pickProducts('TFrmBOM.nextStep');
}

// The select page of a material's replacement: the ticked product takes its place.
function initReplaceStuff() {
    pickProducts('TFrmBOM.replaceStuff');
}

// The select page's button posts the ticked products (products) to the action, shows its message
// and opens the page it names.
function pickProducts(action) {
    document.querySelectorAll('footer a').forEach(function (a) {
        if (a.getAttribute('href').indexOf("submitForm('select'") < 0)
            return;
        a.addEventListener('click', function (e) {
            e.preventDefault();
            var body = new URLSearchParams();
            document.querySelectorAll('#select input[name=chkPartCode]:checked').forEach(function (box) {
                body.append('products', box.value);
            });
            fetch(action, { method: 'POST', body: body }).then(function (r) {
                return r.json();
            }).then(function (data) {
                alert(data.msg);
                if (data.ok)
                    location.href = data.url;
            });
        });
    });
}

// The differences page of the BOMs made at once: the lines edited in place are saved together.
function updateData(url) {
    postRows(url);
}

// Opens the sign-off record of the BOM.
function showFlowRecord(tbNo) {
    location.href = 'TFrmBOM.showFlowRecord?TBNo=' + encodeURIComponent(tbNo);
}
