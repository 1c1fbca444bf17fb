// The catalog on the phone (tabs of filters, pickers) and the cart (lines edited and saved).

function page_init() {
    var search = document.querySelector('input[autofocus]');
    if (search)
        search.focus();
}

// Shows the sheet of the tab whose title is given; a click on a tab shows its sheet and keeps it (pattern).
// Each sheet has its search box (searchBox): only the one of the sheet shown is posted.
function tabs_init(title) {
    function show(name) {
        document.querySelectorAll('.block308 .tab_sheet').forEach(function (sheet) {
            sheet.style.display = sheet.getAttribute('data-title') === name ? '' : 'none';
            sheet.querySelectorAll('input[name="searchBox"]').forEach(function (input) {
                input.disabled = sheet.style.display === 'none';
            });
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

// The warehouse of a cart line (its input, carrying the line's part), picked from the company's warehouses.
function selectCWCode(input) {
    fetch('/services/TAppStockCW.GetPartCWList', { method: 'POST', body: '{}' })
        .then(function (response) { return response.json(); })
        .then(function (json) {
            var codes = json.body.map(function (row) { return row.CWCode_; });
            var code = prompt('商品 ' + input.dataset.partcode_ + ' 的仓别（' + codes.join('、') + '）：', input.value);
            if (code === null)
                return;
            if (codes.indexOf(code.trim()) < 0)
                return alert('仓别 ' + code + ' 不存在！');
            input.value = code.trim();
            input.dispatchEvent(new Event('input', { bubbles: true }));
        });
}

// A phone card's button: its part, one of it, into the cart (tb), as postPartCode does on PC.
function addPartCode(code, isGift, tb) {
    postParts(tb, [code], function () {
        return 1;
    });
}

// A phone card's image opens the part's page; the catalog stays in the browser's history.
var pageControl = {
    saveHistory: function (url) {
        location.href = url;
    }
};
