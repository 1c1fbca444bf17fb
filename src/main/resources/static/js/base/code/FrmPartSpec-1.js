// Shows the box to add a spec code.
function appendSpec() {
    document.getElementById('append').style.display = 'block';
}
