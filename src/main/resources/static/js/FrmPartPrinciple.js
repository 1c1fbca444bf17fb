// The part code page of a coding principle: the cursor goes to its first input.
function page_main() {
    var input = document.querySelector('main input[type="text"]');
    if (input)
        input.focus();
}
