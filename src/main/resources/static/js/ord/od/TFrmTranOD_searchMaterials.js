// The materials page: a material with its own BOM shows its materials under its row.

// The row at the path it (a row number, with its parents' before it: "2-3") shows the materials of
// the page url under it, with their own deeper paths (pid); a second click takes them away.
function showBillDetailed(it, url) {
    var shown = document.querySelectorAll('tr[data-pid="' + it + '"], tr[data-pid^="' + it + '-"]');
    if (shown.length > 0) {
        shown.forEach(function (tr) {
            tr.remove();
        });
        return;
    }
    var link = document.querySelector('a[href^="javascript:showBillDetailed(\'' + it + '\',"]');
    fetch(url + '&pid=' + encodeURIComponent(it)).then(function (response) {
        return response.text();
    }).then(function (text) {
        var page = new DOMParser().parseFromString(text, 'text/html');
        var row = link.closest('tr');
        page.querySelectorAll('table.dbgrid tr').forEach(function (tr) {
            if (!tr.querySelector('td'))
                return;
            tr.dataset.pid = it;
            tr.cells[1].textContent = it + '-' + tr.cells[1].textContent;
            row.after(tr);
            row = tr;
        });
    });
}
