// Posts a form with the value of its button in the field "opera".
function submitForm(id, opera, action) {
    var form = document.getElementById(id);
    var input = form.querySelector('input[name="opera"]');
    if (!input) {
        input = document.createElement('input');
        input.type = 'hidden';
        input.name = 'opera';
        form.appendChild(input);
    }
    input.value = opera || 'submit';
    if (action)
        form.action = action;
    if (form.reportValidity && !form.reportValidity())
        return;
    HTMLFormElement.prototype.submit.call(form); // an input named "submit" hides form.submit
}

// Ticks or clears every checkbox of that name.
function checkAll(name, checked) {
    document.getElementsByName(name).forEach(function (box) {
        box.checked = checked;
    });
}

// A click on a grid row ticks or clears the checkbox of the row.
function trCheck() {
    document.querySelectorAll('.dbgrid tr').forEach(function (tr) {
        tr.addEventListener('click', function (event) {
            var box = tr.querySelector('input[type="checkbox"]');
            if (box && event.target !== box && event.target.tagName !== 'A')
                box.checked = !box.checked;
        });
    });
}

// A click on a grid row ticks or clears the checkbox of the row.
function blockCheck() {
    trCheck();
}

// Shows or hides the element of that id (the detail line of a grid row).
function displaySwitchID(id) {
    var line = document.getElementById(id);
    if (line)
        line.style.display = line.style.display === 'none' ? '' : 'none';
}

// An emptied text box also empties the hidden inputs beside it (the codes a picker filled in).
function clearNearHidden() {
    document.querySelectorAll('input[type="text"], input[type="search"]').forEach(function (box) {
        box.addEventListener('change', function () {
            if (box.value !== '')
                return;
            box.parentElement.querySelectorAll('input[type="hidden"]').forEach(function (hidden) {
                hidden.value = '';
            });
        });
    });
}

// Puts the cursor in the input of that id and selects its text.
function setFocusSelect(id) {
    var input = document.getElementById(id);
    if (input) {
        input.focus();
        input.select();
    }
}

// An input with a picker (data-dialog) opens it when clicked: the picker is the script function of that name.
document.addEventListener('click', function (event) {
    var input = event.target;
    var dialog = input.getAttribute && input.getAttribute('data-dialog');
    if (dialog && typeof window[dialog] === 'function')
        window[dialog](input);
});

// The product picker: asks for the product code and puts it in the input.
function showProductDialog(input) {
    var code = prompt('请输入商品编号', input.value);
    if (code !== null)
        input.value = code.trim();
}

// The brand picker: asks for the brand and puts it in the input.
function showBrandDialog(input) {
    var brand = prompt('请输入商品品牌', input.value);
    if (brand !== null)
        input.value = brand.trim();
}

// The customer picker: asks for the customer code and puts it in the input.
function showCusDialog(input) {
    var code = prompt('请输入客户代码', input.value);
    if (code !== null)
        input.value = code.trim();
}

// The category picker: asks for the levels of the category, joined by "->" (大类->中类->系列).
function showProductClassDialog(input) {
    var value = prompt('请输入商品类别，各级以 -> 分隔', input.value);
    if (value !== null)
        input.value = value.trim();
}

// The 更多 link of a grid record shows or hides the record's folded lines.
function toggleExpend(link) {
    var items = [];
    var chunk = link.closest('.chunk');
    if (chunk)
        items = Array.prototype.slice.call(chunk.querySelectorAll('.expender'));
    else
        for (var row = link.closest('tr').nextElementSibling; row && row.classList.contains('line'); row = row.nextElementSibling)
            if (row.classList.contains('expender'))
                items.push(row);
    items.forEach(function (item) {
        item.style.display = item.style.display === 'none' ? '' : 'none';
    });
}

// Keeps the scroll place of the page across its reloads.
function trPosition() {
    var key = 'scroll:' + location.pathname;
    var top = sessionStorage.getItem(key);
    if (top)
        window.scrollTo(0, parseInt(top, 10));
    window.addEventListener('beforeunload', function () {
        sessionStorage.setItem(key, String(window.scrollY));
    });
}

// The start of a list page: the cursor goes to its search box.
function page_main() {
    var box = document.querySelector('form.search input[type="search"]');
    if (box)
        box.focus();
}

// Posts the ticked rows of a grid form to an action, with the extra values given.
function postChecked(formId, action, values) {
    var form = document.getElementById(formId);
    if (!form.querySelector('input[name="checkBoxName"]:checked')) {
        alert('请先选择商品！');
        return;
    }
    for (var name in values) {
        var input = form.querySelector('input[name="' + name + '"]');
        if (!input) {
            input = document.createElement('input');
            input.type = 'hidden';
            input.name = name;
            form.appendChild(input);
        }
        input.value = values[name];
    }
    form.method = 'post';
    form.action = action;
    form.submit();
}

// A box (shown or hidden again on the next call) to export a list to Excel, and to import an
// Excel file: the export answers JSON whose message is shown; the import posts the file with the hidden values.
function excelBox(id, exportUrl, importAction, hidden, exportName, importName) {
    var box = document.getElementById(id);
    if (box) {
        box.style.display = box.style.display === 'none' ? '' : 'none';
        return;
    }
    box = document.createElement('div');
    box.id = id;
    var result = document.createElement('div');
    var exportButton = document.createElement('button');
    exportButton.type = 'button';
    exportButton.textContent = exportName;
    exportButton.onclick = function () {
        fetch(exportUrl).then(function (resp) {
            return resp.json();
        }).then(function (data) {
            result.textContent = data.message;
        });
    };
    var form = document.createElement('form');
    form.method = 'post';
    form.enctype = 'multipart/form-data';
    form.action = importAction;
    for (var name in hidden) {
        var input = document.createElement('input');
        input.type = 'hidden';
        input.name = name;
        input.value = hidden[name];
        form.appendChild(input);
    }
    var file = document.createElement('input');
    file.type = 'file';
    file.name = 'file';
    file.accept = '.xls';
    var submit = document.createElement('button');
    submit.textContent = importName;
    form.appendChild(file);
    form.appendChild(submit);
    box.appendChild(exportButton);
    box.appendChild(result);
    box.appendChild(form);
    document.body.insertBefore(box, document.body.querySelector('main'));
}

// The warehouse picker: asks for the warehouse and puts it in the input.
function showPartStockDialog(input) {
    var code = prompt('请输入仓别', input.value);
    if (code !== null)
        input.value = code.trim();
}

// Picks a part model by its code.
function showPartModeldDialog(input) {
    var code = prompt('请输入型号代码', input.value);
    if (code !== null)
        input.value = code.trim();
}

// The input of the same grid line (data-rec) as the input given, for that field.
function lineInput(input, field) {
    return document.querySelector('input[name="' + field + '"][data-rec="' + input.dataset.rec + '"]');
}

// A picker by code: asks for the code and hands what the service reads for it (its head) to fill.
function pickByCode(question, service, code, fill) {
    code = prompt(question, code || '');
    if (code === null)
        return;
    fetch('/services/' + service, { method: 'POST', body: JSON.stringify({ head: { Code_: code.trim() } }) })
        .then(function (response) { return response.json(); })
        .then(function (json) {
            if (json.state !== 1)
                return alert(json.message);
            fill(json.head);
        });
}

// The process of a form: its code and name inputs given as "code,name" ids, or the code input of a
// picker (data-dialog) with the name shown beside it.
function showBOMProcessDialogDialog(ids) {
    var code = typeof ids === 'string' ? document.getElementById(ids.split(',')[0]) : ids;
    var name = typeof ids === 'string' ? document.getElementById(ids.split(',')[1]) : ids.nextElementSibling;
    pickByCode('请输入制程代码：', 'TAppBOM.DownloadBOMProcess', code.value, function (head) {
        code.value = head.Code_;
        if (name)
            name[name.tagName === 'INPUT' ? 'value' : 'textContent'] = head.Name_;
    });
}

// The process of a grid line: its name in the input clicked, its code in the line's input of that field.
function selectProcess(input, codeField) {
    var code = lineInput(input, codeField);
    pickByCode('请输入制程代码：', 'TAppBOM.DownloadBOMProcess', code ? code.value : '', function (head) {
        input.value = head.Name_;
        if (code)
            code.value = head.Code_;
        input.dispatchEvent(new Event('input', { bubbles: true }));
    });
}

// Adding parts to the document of a type (tb) being edited: the parts go to that document's
// selection page ("TFrmTran" + tb + ".selectProduct"; the catalog's cart PC is the catalog's),
// with their quantities.
function postParts(tb, codes, num) {
    if (codes.length === 0) {
        alert('请先选择商品！');
        return;
    }
    var form = document.createElement('form');
    form.method = 'post';
    form.action = (tb === 'PC' ? 'TFrmPartCatalog' : 'TFrmTran' + tb) + '.selectProduct';
    var values = [['opera', 'append']];
    codes.forEach(function (code) {
        values.push(['chkPartCode', code]);
        values.push(['num_' + code, num(code)]);
    });
    values.forEach(function (pair) {
        var input = document.createElement('input');
        input.type = 'hidden';
        input.name = pair[0];
        input.value = pair[1];
        form.appendChild(input);
    });
    document.body.appendChild(form);
    form.submit();
}

// Shows a message at the top of the page (e.g. while a long post is being processed).
function showMsg(text) {
    var box = document.getElementById('message');
    if (!box) {
        box = document.createElement('div');
        box.id = 'message';
        box.className = 'message';
        document.body.insertBefore(box, document.body.firstChild);
    }
    box.textContent = text;
}

// Shows a page in a dialog over this one, under the title given; closed by its button.
function showIFrameDialog(title, url) {
    var dialog = document.createElement('dialog');
    dialog.innerHTML = '<header><b></b> <button type="button">关闭</button></header><iframe style="width: 80vw; height: 70vh"></iframe>';
    dialog.querySelector('b').textContent = title;
    dialog.querySelector('iframe').src = url;
    dialog.querySelector('button').onclick = function () {
        dialog.remove();
    };
    document.body.appendChild(dialog);
    dialog.showModal();
}
