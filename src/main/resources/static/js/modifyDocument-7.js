// The edit page of a document: its head form and the rows edited in its grid are saved together.

// The document as a DataSet: the head from the form's inputs, one record a grid row (the row's
// record with the values of its inputs).
function tranData(form) {
    var head = {};
    form.querySelectorAll('input[name], select[name], textarea[name]').forEach(function (input) {
        if (input.type === 'checkbox')
            head[input.name] = input.checked;
        else if (input.type !== 'file')
            head[input.name] = input.value;
    });
    var rows = {};
    var order = [];
    document.querySelectorAll('tr[data-row]').forEach(function (tr) {
        rows[tr.dataset.rec] = JSON.parse(tr.dataset.row);
        order.push(tr.dataset.rec);
    });
    document.querySelectorAll('input[data-rec]').forEach(function (input) {
        var row = rows[input.dataset.rec];
        if (row)
            row[input.name] = input.type === 'checkbox' ? input.checked : input.value;
    });
    return { head: head, body: order.map(function (rec) { return rows[rec]; }) };
}

// Posts the document (field "data") to the url; the answer {result, message, data} is shown, and
// the page reloads when its data asks for it.
function saveTran(url, button) {
    var form = (button && button.form) || document.querySelector('form');
    var params = new URLSearchParams();
    params.append('data', JSON.stringify(tranData(form)));
    return fetch(url, { method: 'POST', body: params }).then(function (resp) {
        return resp.json();
    }).then(function (rm) {
        tranChanged = false;
        var box = document.getElementById('message');
        if (box)
            box.textContent = rm.message;
        else
            alert(rm.message);
        if (rm.result && rm.data === 'reload')
            location.reload();
        return rm;
    });
}

function saveTran_phone(url, button) {
    return saveTran(url, button);
}

// Saves the changed document by itself every that many seconds (0: only on demand).
var tranChanged = false;
function initTran(second) {
    document.addEventListener('input', function () {
        tranChanged = true;
    });
    var seconds = parseInt(second, 10);
    if (seconds > 0)
        setInterval(function () {
            var button = document.querySelector('button[name="status"][value="save"]');
            if (tranChanged && button)
                button.click();
        }, seconds * 1000);
}

// A line's input changed (the grid editors' onUpdate): the document has changes to save, and the
// page's totals (the figure of id "total" and a field, totalAssNum for AssNum_) are summed again
// from the lines' inputs.
function onGridEdit() {
    tranChanged = true;
    document.querySelectorAll('strong[id^="total"]').forEach(function (total) {
        var inputs = document.querySelectorAll('input[data-rec][name="' + total.id.substring(5) + '_"]');
        var sum = 0;
        inputs.forEach(function (input) {
            sum += parseFloat(input.value) || 0;
        });
        if (inputs.length > 0)
            total.textContent = Math.round(sum * 10000) / 10000;
    });
}

// Shows or hides the element of that id (a grid row's extra line).
function displaySwitchID(id) {
    var item = document.getElementById(id);
    if (item)
        item.style.display = item.style.display === 'none' ? '' : 'none';
}

// Goes to the url.
function redirectPage(event, url) {
    location.href = url;
}

// Deletes the line (its number) through the page's action once confirmed, shows the answer and reloads.
function deleteAlter(url, it) {
    if (!confirm('确认删除？'))
        return;
    fetch(url + (url.indexOf('?') < 0 ? '?' : '&') + 'it=' + it)
        .then(function (response) { return response.json(); })
        .then(function (json) {
            alert(json.message);
            location.reload();
        });
}

// Deletes a body line the same way.
function deleteBody(url, it) {
    deleteAlter(url, it);
}

// A row of a grid edited in place: its record's values, and the cells of its inputs.
function GridRow(tr) {
    this.tr = tr;
    this.record = tr.dataset && tr.dataset.row ? JSON.parse(tr.dataset.row) : {};
}

GridRow.prototype.get = function (field) {
    return this.record[field];
};

GridRow.prototype.getCell = function (field) {
    var input = this.tr.querySelector('[name="' + field + '"]');
    return $(input ? [input.parentElement] : []);
};

// Asks before the document takes effect; a refusal keeps the form from being posted.
function updateStatus() {
    if (!confirm('确定要执行此操作吗？'))
        event.preventDefault();
}

// Asks before the document is voided, then posts the form with the button's status.
function cancelAlter(button) {
    if (!confirm('确定要作废此单据吗？'))
        return;
    var input = document.createElement('input');
    input.type = 'hidden';
    input.name = button.name;
    input.value = button.value;
    button.form.appendChild(input);
    button.form.submit();
}

// Posts the audit of the document's flow step (the remark and the choice given on the page) to the url.
function submitCheck(url) {
    var form = document.getElementById('deleteBody');
    form.querySelector('[name="flowRemark"]').value = document.getElementById('checkRemark').value;
    form.action = url;
    form.submit();
}

// The rows of the grid as edited (read as tranData does) go to the url as field "data"; its answer
// is shown, and the page reloads when it is done.
function postRows(url) {
    var params = new URLSearchParams();
    params.append('data', JSON.stringify({ body: tranData(document.body).body }));
    fetch(url, { method: 'POST', body: params }).then(function (resp) {
        return resp.json();
    }).then(function (rm) {
        alert(rm.message);
        if (rm.result)
            location.reload();
    });
}
