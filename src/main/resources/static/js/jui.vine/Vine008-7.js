// The catalog's cards: a shop address opens in a window of its own; the first load focuses the search.
function openIE(url) {
    window.open(url, '_blank');
}

function page_init() {
    var search = document.querySelector('input[autofocus]');
    if (search)
        search.focus();
}
