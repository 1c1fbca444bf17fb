// The material list of a BOM: the lines edited in place are saved together.

// The lines (each row's record with the values of its inputs) go to the url as field "data"; its
// answer is shown, and the page reloads when the answer asks for it.
function updateData(url) {
    var body = [];
    document.querySelectorAll('tr[data-row]').forEach(function (tr) {
        var record = JSON.parse(tr.getAttribute('data-row'));
        document.querySelectorAll('input[data-rec="' + tr.dataset.rec + '"]').forEach(function (input) {
            record[input.name] = input.type === 'checkbox' ? input.checked : input.value;
        });
        body.push(record);
    });
    var params = new URLSearchParams();
    params.append('data', JSON.stringify({ body: body }));
    return fetch(url, { method: 'POST', body: params }).then(function (resp) {
        return resp.json();
    }).then(function (rm) {
        tranChanged = false;
        alert(rm.message);
        if (rm.result && rm.data === 'reload')
            location.reload();
    });
}

// A list that is no draft saves nothing by itself.
function unInit() {
    tranChanged = false;
}
