// The promotion pack page: a pack that is no draft (status not 0) can no longer be edited.
function page_main(status) {
    if (status !== 0)
        document.querySelectorAll('#head input, #head select').forEach(function (input) {
            input.disabled = true;
        });
}

// Saves the pack's head by itself every that many seconds (0: never).
function initTran(seconds) {
    seconds = parseInt(seconds, 10);
    if (seconds > 0)
        setInterval(function () {
            submitForm('head', 'save');
        }, seconds * 1000);
}

// Shows or hides the element of that id (the remark line of a row).
function displaySwitchID(id) {
    var item = document.getElementById(id);
    if (item)
        item.style.display = item.style.display === 'none' ? '' : 'none';
}

// The lines edited in place are saved: each row's record (data-row) with the values of its inputs
// goes to saveData; its answer is shown as the page's message.
function onGridEdit() {
    var body = [];
    document.querySelectorAll('tr[data-row]').forEach(function (tr) {
        var record = JSON.parse(tr.getAttribute('data-row'));
        tr.querySelectorAll('input[name]').forEach(function (input) {
            record[input.name] = input.type === 'checkbox' ? input.checked : input.value;
        });
        body.push(record);
    });
    fetch('TFrmTranSP.saveData', {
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
