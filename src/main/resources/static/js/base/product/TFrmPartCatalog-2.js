// The catalog on the phone (tabs of filters, pickers) and the cart (lines edited and saved).

function page_init() {
    var search = document.querySelector('input[autofocus]');
    if (search)
        search.focus();
}

// Shows the sheet of the tab whose title is given; a click on a tab shows its sheet and keeps it (pattern).
function tabs_init(title) {
    function show(name) {
        document.querySelectorAll('.block308 .tab_sheet').forEach(function (sheet) {
            sheet.style.display = sheet.getAttribute('data-title') === name ? '' : 'none';
        });
        document.querySelectorAll('.block308 .tab_menu li').forEach(function (li) {
            li.className = li.getAttribute('data-title') === name ? 'current' : '';
        });
        var pattern = document.querySelector('input[name="pattern"]');
        if (pattern)
            pattern.value = name;
    }
    document.querySelectorAll('.block308 .tab_menu li').forEach(function (li) {
        li.onclick = function () {
            show(li.getAttribute('data-title'));
        };
    });
    show(title);
}

// A pick in a list puts its value in the block's input, and in the fields the block names:
// one level of an "a->b->c" path a field.
function block903_init() {
    document.querySelectorAll('.block903 li').forEach(function (li) {
        li.onclick = function (event) {
            event.stopPropagation();
            var block = li.closest('.block903');
            var value = li.getAttribute('data-current');
            block.querySelector('input').value = value;
            var ids = (block.getAttribute('data-id') || '').split(',');
            var parts = value.split('->');
            ids.forEach(function (id, i) {
                var field = document.querySelector('input[name="' + id + '"]');
                if (field)
                    field.value = parts.length > 1 || ids.length > 1 ? (parts[i] || '') : value;
            });
        };
    });
}

// The cart lines as edited go to the url as "data"; its answer is shown, and the page reloads.
function updateData(url) {
    postRows(url);
}

// An edited line: its amount is the quantity by the price, none for a free line.
function onGridEdit() {
    document.querySelectorAll('tr[data-row]').forEach(function (tr) {
        var record = JSON.parse(tr.getAttribute('data-row'));
        var num = tr.querySelector('input[name="Num_"]');
        var free = tr.querySelector('input[name="IsFree_"]');
        if (num)
            tr.setAttribute('data-amount', free && free.checked ? 0 : parseFloat(num.value || 0) * record.OriUP_);
    });
}

// The quantity of a phone cart line, stepped by the buttons or typed.
function count(input, step) {
    if (input.tagName !== 'INPUT')
        input = input.parentElement.querySelector('input[name="num"]');
    if (step)
        input.value = Math.max(0, parseFloat(input.value || 0) + step);
}

// The phone cart's quantities (each input's id is its line's UID_) go to saveData.
function saveShopping() {
    var body = [];
    document.querySelectorAll('.block402 input[name="num"]').forEach(function (input) {
        body.push({ UID_: parseInt(input.id, 10), Num_: input.value });
    });
    var params = new URLSearchParams();
    params.append('data', JSON.stringify({ body: body }));
    fetch('TFrmPartCatalog.saveData', { method: 'POST', body: params }).then(function (resp) {
        return resp.json();
    }).then(function (rm) {
        alert(rm.message);
        if (rm.result)
            location.reload();
    });
}
