// The cost estimate pages (FrmTranCO): list exports, line deletes, BOM imports and sign-off.

// Exports the ticked estimates of the list (boxes "check", posted as checkboxes[]) as a BOM template.
function exportExcelCO(url) {
    var form = document.createElement('form');
    form.action = url;
    form.method = 'post';
    document.querySelectorAll('input[name="check"]:checked').forEach(function (box) {
        var input = document.createElement('input');
        input.type = 'hidden';
        input.name = 'checkboxes[]';
        input.value = box.value;
        form.appendChild(input);
    });
    document.body.appendChild(form);
    form.submit();
}

// Deletes line it of the estimate after asking; the page reloads when it is gone.
function deleteAlter(url, it) {
    if (!confirm('确认删除序 ' + it + ' 吗？'))
        return;
    fetch(url + '?it=' + encodeURIComponent(it), { method: 'POST' }).then(function (resp) {
        return resp.json();
    }).then(function (rm) {
        alert(rm.message);
        if (rm.result)
            location.reload();
    });
}

// Imports the lines of the part's BOM; when the estimate has lines already, asks first.
function showWarn(url, size) {
    if (size > 0 && !confirm('单身已有 ' + size + ' 笔记录，确认从BOM表导入吗？'))
        return;
    location.href = url;
}

// Opens the sign-off record of the document.
function showFlowRecord(tbNo) {
    location.href = 'FrmTranCO.showFlowRecord?TBNo=' + encodeURIComponent(tbNo);
}

// Signs the document off (isAgree 1) or refuses it (0) with the remark typed.
function submitCheck(url, isAgree) {
    var form = document.getElementById('deleteBody');
    form.action = url;
    form.method = 'post';
    form.querySelector('[name=isAgree]').value = isAgree === undefined ? '1' : isAgree;
    var remark = document.getElementById('checkRemark');
    form.querySelector('[name=flowRemark]').value = remark ? remark.value : '';
    form.submit();
}
