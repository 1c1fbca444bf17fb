// 商品日均目标维护 / 商品期间目标维护: the rows of the grid edited in place.

// The target of the row edited: 目标日均 = 7天日均 × 日均系数, rounded up.
function onGridEdit() {
    var input = event.target;
    var tr = input.closest('tr');
    var day7 = parseFloat(tr.querySelector('input[name="DayTarget7_"]').value) || 0;
    var rate = parseFloat(tr.querySelector('input[name="DayCoefficient_"]').value) || 0;
    tr.querySelector('input[name="DayTarget_"]').value = Math.ceil(Math.round(day7 * rate * 1000000) / 1000000);
}

// Posts every row (its record with the values of its inputs) to the url; the answer is the page's message.
function updateData(url) {
    var body = [];
    document.querySelectorAll('tr[data-row]').forEach(function (tr) {
        var record = JSON.parse(tr.getAttribute('data-row'));
        tr.querySelectorAll('input[name]').forEach(function (input) {
            if (input.type !== 'checkbox')
                record[input.name] = input.value;
        });
        body.push(record);
    });
    fetch(url, {
        method: 'POST',
        headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
        body: 'data=' + encodeURIComponent(JSON.stringify({ body: body }))
    }).then(function (resp) {
        return resp.json();
    }).then(function (result) {
        var message = document.getElementById('message');
        if (!message) {
            message = document.createElement('div');
            message.id = 'message';
            message.className = 'message';
            document.body.insertBefore(message, document.querySelector('main'));
        }
        message.textContent = result.message;
    });
}
