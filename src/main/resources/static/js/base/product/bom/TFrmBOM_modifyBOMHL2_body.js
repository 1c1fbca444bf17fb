// The cost items of a process line of a BOM: once the BOM is no draft (status not 0) they can no
// longer be edited.
function page_main(status) {
    if (status !== 0)
        document.querySelectorAll('form input, form select').forEach(function (input) {
            input.disabled = true;
        });
}

// A cost item's price type changed: the line has changes to save.
function tableOnChanged(select) {
    tranChanged = true;
}
