// The script of the example extension's page: lists the notes and adds one through the API,
// with the session's token from the page in the X-ShaWeR-CSRF header.
const token = document.querySelector('meta[name="csrf"]').content;

function call(method, body) {
  return fetch('api/notes', { method, body, headers: { 'X-ShaWeR-CSRF': token } })
    .then(response => response.json())
    .then(notes => {
      const list = document.getElementById('notes');
      list.replaceChildren(...notes.map(note => Object.assign(document.createElement('li'), { textContent: note })));
    });
}

document.getElementById('add').addEventListener('click', () => {
  const input = document.getElementById('note');
  call('POST', input.value).then(() => { input.value = ''; });
});
call('GET');
