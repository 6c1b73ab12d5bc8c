'use strict';
// Brirolio web UI: plain DOM in one script. Every job goes through the native message listener
// BrirolioBridge as {id, path, method, body, token}; its replies come back as {id, data}.

const S = {token: '', profile: null, lib: null, libReply: null, home: null, sorts: {}, seq: 0,
  wait: {}, stack: [], screen: null, timers: [], extras: [], notes: {}, update: null, rev: -1,
  ready: false, setupId: '', lastId: ''};
const $main = document.getElementById('main'), $nav = document.getElementById('nav'),
  $notice = document.getElementById('notice');
const q = encodeURIComponent;

// ---- Bridge

function post(message) { BrirolioBridge.postMessage(JSON.stringify(message)); }

function api(path, method = 'GET', body = {}) {
  const id = S.lastId = 'r' + ++S.seq;
  // Extras and actor requests may run long; their ids are kept so leaving the screen cancels them.
  if (/^\/api\/central\/library\/(extras|actor)\?/.test(path)) S.extras.push(id);
  return new Promise(done => {
    S.wait[id] = done;
    post({id, path, method, body, token: S.token});
  });
}

BrirolioBridge.onmessage = event => {
  const reply = JSON.parse(event.data), done = S.wait[reply.id];
  delete S.wait[reply.id];
  if (done) done(reply.data || {ok: false, error: 'Anfrage fehlgeschlagen.'});
};

// The splash stays until the first screen shows; a failure before that keeps it with its hint.
function ready() { if (!S.ready) post({ui_ready: true}); S.ready = true; }
function broken() { if (!S.ready) post({ui_error: true}); }
window.addEventListener('error', broken);
window.addEventListener('unhandledrejection', broken);

// ---- DOM helpers

function h(tag, props, ...kids) {
  const el = document.createElement(tag);
  for (const [k, v] of Object.entries(props || {})) {
    if (k.startsWith('on')) el.addEventListener(k.slice(2), v);
    else if (k in el) el[k] = v;
    else el.setAttribute(k, v);
  }
  return add(el, kids);
}

// Children may be nested lists; null, false and '' leave a conditional part out.
function add(el, ...kids) {
  for (const kid of kids.flat(Infinity)) if (kid != null && kid !== false && kid !== '') el.append(kid);
  return el;
}
function fill(el, ...kids) { el.replaceChildren(); return add(el, kids); }

function button(label, onclick) { return h('button', {type: 'button', onclick}, label); }

function text(v) {
  if (Array.isArray(v)) return v.map(text).join('; ');
  if (v && typeof v === 'object') return Object.entries(v).filter(([, x]) => x !== null && x !== '')
    .map(([k, x]) => k + ': ' + (x && typeof x === 'object' ? '(' + text(x) + ')' : x)).join(', ');
  return String(v);
}

// Shows any reply: the error when it is not ok, otherwise its message and fields.
function view(r) {
  if (!r) return '';
  if (!r.ok) return h('p', {className: 'err'}, r.error || r.message || 'Anfrage fehlgeschlagen.');
  const rows = Object.entries(r).filter(([k, v]) => k !== 'ok' && k !== 'message' && v !== null
    && v !== '' && !(Array.isArray(v) && !v.length));
  return h('div', {className: 'reply'}, h('p', {}, r.message || (rows.length ? '' : 'Erledigt.')),
    rows.map(([k, v]) => Array.isArray(v) && typeof v[0] === 'object'
      ? h('details', {}, h('summary', {}, k + ' (' + v.length + ')'),
        h('ul', {}, v.slice(0, 200).map(x => h('li', {}, text(x)))))
      : h('div', {}, k + ': ' + text(v))));
}

// A button that runs one request and shows its reply beside it.
function act(label, path, method = 'POST', body = {}, then, ask) {
  const out = h('span');
  return h('span', {}, button(label, async () => {
    if (ask && !confirm(label + '?')) return;
    fill(out, '…');
    const r = await api(path, method, body);
    fill(out, view(r));
    if (r.ok && then) then(r);
  }), out);
}

// fields: [name, label, type, options]; type is text, password, number, check or select. Text
// is always sent, an empty number is left out. submit returns the reply to show, or nothing
// when it showed the result itself.
function form(fields, label, submit, values = {}) {
  const f = h('form'), out = h('div');
  for (const [name, title, type = 'text', options] of fields) {
    const v = values[name] == null ? '' : values[name];
    add(f, h('label', {}, title + ' ', type === 'select'
      ? h('select', {name}, options.map(([o, t]) => h('option', {value: o, selected: String(o) === String(v)}, t)))
      : h('input', {name, type: type === 'check' ? 'checkbox' : type, checked: v === true,
        value: type === 'check' ? 'on' : v})));
  }
  add(f, h('button', {}, label), out);
  f.addEventListener('submit', async e => {
    e.preventDefault();
    const body = {};
    for (const [name, , type = 'text', options] of fields) {
      const el = f.elements[name];
      if (type === 'check') body[name] = el.checked;
      else if (type === 'number') { if (el.value !== '') body[name] = Number(el.value); }
      else if (type === 'select') body[name] = options.find(o => String(o[0]) === el.value)[0];
      else body[name] = el.value;
    }
    fill(out, '…');
    fill(out, view(await submit(body)));
  });
  return f;
}

function later(fn, ms) { const t = setTimeout(fn, ms); S.timers.push(t); return t; }

// A job that reports working is polled only while it works: a rename search waits incomplete for
// its confirmation.
const running = r => !!('working' in r ? r.working : r.running || r.job && r.job.state === 'running'
  || r.complete === false && !r.cancelled);

// A long job: start, further actions on the last reply's ids, and polling while it still runs.
// start, status and poll(r) give [path, method, body]; more: [label, r => body for the start path].
function task({label, start, status, poll, more = [], extra}) {
  const out = h('div');
  let last = {}, timer;
  const run = async ([path, method, body]) => {
    clearTimeout(timer);
    const r = await api(path, method, body);
    if (r.ok) last = r;
    fill(out, view(r), r.ok && extra ? extra(r, run) : '');
    if (r.ok && running(r) && out.isConnected) timer = later(() => run(poll(r)), 1500);
  };
  if (status) run(status);
  return h('div', {className: 'task'}, h('strong', {}, label), h('br'), button('Starten', () => run(start)),
    more.map(([t, f]) => button(t, () => run([start[0], 'POST', f(last)]))), out);
}

function note(key, message) {
  S.notes[key] = message;
  $notice.textContent = Object.values(S.notes).filter(Boolean).join(' · ');
  $notice.hidden = !$notice.textContent;
}

// ---- Screens: a render function gets a fresh box; back goes through the stack.

function leave() {
  const {timers, extras} = S;
  S.timers = []; S.extras = [];
  timers.forEach(clearTimeout);
  extras.forEach(id => post({cancel: true, id}));
  stopTrailer();
}

function open(screen) {
  leave();
  S.screen = screen;
  const box = h('section');
  fill($main, box);
  screen[0](box, ...screen[1]);
}
function go(fn, ...args) { if (S.screen) S.stack.push(S.screen); open([fn, args]); scrollTo(0, 0); }
function tab(fn, ...args) { S.stack = []; open([fn, args]); scrollTo(0, 0); }
function again() { open(S.screen); }
const lib = fn => Object.assign(fn, {lib: true});
const onLib = () => S.screen && S.screen[0].lib;

window.androidBack = () => {
  if (!S.stack.length) return false;
  open(S.stack.pop());
  return true;
};

function stopTrailer() { document.querySelectorAll('iframe.trailer').forEach(f => f.remove()); }

// ---- Start: activation, household setup, encryption gate, profile choice

function start() { $nav.hidden = true; S.token = ''; S.profile = null; tab(startScreen); }

function startScreen(box) {
  add(box, h('p', {}, 'Brirolio wird geöffnet …'));
  startup(box).then(ready, error => { broken(); fill(box, h('p', {className: 'err'}, String(error))); });
}

async function startup(box) {
  const activation = await api('/api/local/activation');
  if (activation.ok && !activation.activated) return fill(box, h('h2', {}, 'Gerät aktivieren'),
    h('p', {}, 'Bitte den Aktivierungscode deines Haushalts eingeben.'),
    form([['code', 'Code']], 'Aktivieren', async b => {
      const r = await api('/api/local/activation', 'POST', b);
      if (r.ok) tab(startScreen);
      return r.ok ? undefined : r;
    }));
  const pending = api('/api/central/setup/status');
  S.setupId = S.lastId;
  S.preview = h('ul');
  add(box, S.preview);
  const setup = await pending;
  S.setupId = '';
  if (setup.ok && !setup.configured) return fill(box, h('h2', {}, 'Brirolio einrichten'),
    h('p', {}, 'Lege das erste Profil an. Es verwaltet den Haushalt.'),
    form([['name', 'Name'], ['pin', 'PIN (optional)', 'password']], 'Einrichten', b => login(b, '/api/central/setup')));
  if (!setup.offline) {
    // A setup closed half-way leaves the library unopened; library-entry still offers to resume it.
    const entry = await api('/api/local/library-entry');
    if (!entry.ok) return failure(box, setup.ok ? entry : setup);
    if (entry.action !== 'none') return fill(box,
      h('h2', {}, entry.action === 'unlock' ? 'Haushalt verbinden' : 'Verschlüsselung einrichten'),
      h('p', {}, entry.action === 'unlock' ? 'Dieses Gerät braucht den Wiederherstellungscode des Haushalts.'
        : 'Die Bibliothek dieses Haushalts ist noch nicht Ende-zu-Ende-verschlüsselt.'),
      act(entry.action === 'unlock' ? 'Haushalt verbinden' : 'Verschlüsselung einrichten', '/api/local/encryption'),
      button('Erneut prüfen', () => tab(startScreen)),
      entry.action === 'setup' && button('Weiter', () => tab(profiles)));
  }
  if (!setup.ok) return failure(box, setup);
  await profiles(box);
}

function failure(box, r) {
  fill(box, h('h2', {}, 'Brirolio kann nicht starten'), view(r),
    button('Erneut versuchen', () => tab(startScreen)),
    /device_(unlock_required|access_unconfirmed)/.test(r.code) && act('Haushalt verbinden', '/api/local/encryption'),
    r.code === 'client_update_required' && h('div', {id: 'update'}),
    act('App beenden', '/api/local/quit'));
  renderUpdate();
}

window.androidProfilePreview = (id, preview) => {
  if (id !== S.setupId || !preview || !Array.isArray(preview.profiles)) return;
  S.preview.replaceChildren(...preview.profiles.map(p => h('li', {}, p.name)));
  ready();
};

async function profiles(box) {
  const r = await api('/api/central/profiles');
  if (!r.ok) return failure(box, r);
  fill(box, h('h2', {}, 'Wer schaut?'),
    r.offline && h('p', {}, 'Keine Verbindung: nur Profile mit Downloads.'),
    h('div', {className: 'grid'}, r.profiles.map(p =>
      h('button', {className: 'tile', onclick: () => choose(p, r.offline)}, avatar(p), p.name))),
    act('App beenden', '/api/local/quit'));
}

function avatar(p) {
  return p.avatar_image ? h('img', {className: 'avatar', src: p.avatar_image, alt: ''})
    : h('span', {className: 'avatar', style: 'background:' + (p.avatar || 'gray')}, p.name.slice(0, 1));
}

function choose(p, offline) {
  // Offline profiles open natively: PIN dialog, then the downloads screen.
  if (offline || p.offline) return api('/api/local/offline', 'POST', {action: 'profile', profile_id: p.id});
  if (!p.pin_required && !p.has_pin)
    return login({profile_id: p.id}).then(r => note('login', r ? r.error : ''));
  go(box => add(box, h('h2', {}, p.name),
    form([['pin', 'PIN', 'password']], 'Anmelden', b => login({profile_id: p.id, pin: b.pin}))));
}

async function login(body, path = '/api/central/login') {
  const r = await api(path, 'POST', body);
  if (!r.ok) return r;
  S.token = r.token;
  S.profile = r.profile;
  api('/api/local/config', 'POST', {last_profile_id: r.profile.id});
  enter();
}

async function enter() {
  navBar();
  await Promise.all([loadSorts(), loadLibrary(), loadHome()]);
  const player = await api('/api/local/player');
  if (player.ok) {
    S.rev = player.playback_revision;
    note('playback', player.playback_active ? 'Wiedergabe läuft.' : '');
  }
  if (S.profile.is_admin) api('/api/local/library-discovery', 'POST');
  tab(home);
}

async function logout() {
  await api('/api/local/logout', 'POST');
  S.token = ''; S.profile = null; S.lib = null;
  $nav.hidden = true;
  tab(profiles);
}

function navBar() {
  const views = [['Start', home], ['Filme', movies], ['Serien', series], ['Filmreihen', collections],
    ['Favoriten', favorites], ['Nicht zugeordnet', unmatched], ['Profil', profile], ['Einstellungen', settings]];
  if (S.profile.is_admin) views.push(['Verwaltung', admin]);
  fill($nav, ...views.map(([t, f]) => button(t, () => tab(f))), button('Profil wechseln', logout));
  $nav.hidden = false;
}

// ---- Native pushes

window.androidUpdateState = state => {
  if (S.update && state.revision < S.update.revision) return;
  S.update = state;
  renderUpdate();
};

function renderUpdate() {
  const u = S.update || {}, box = document.getElementById('update');
  note('update', u.available && u.stage !== 'current' ? 'Update ' + u.version + ': ' + u.message : '');
  if (box) fill(box, h('p', {}, (u.message || 'Android-Updates prüfen')
    + (u.progress ? ' (' + u.progress + ')' : '')),
    [['check', 'Nach Updates suchen'], ['install', 'Installieren'], ['cancel', 'Abbrechen']]
      .map(([action, t]) => act(t, '/api/local/update', 'POST', {action})));
}

window.androidEntryAuthorityChanged = (token, status) => {
  if (token !== S.token) return;
  note('access', status === 'pending' ? 'Dieses Gerät wartet auf die Freigabe im Haushalt.'
    : status === 'denied' ? 'Dieses Gerät wurde für den Haushalt nicht freigegeben.' : '');
  if (status === 'denied') return start();
  loadLibrary().then(() => onLib() && again());
};

window.androidLibraryChanged = () => { if (S.token) loadLibrary().then(() => onLib() && again()); };

window.androidPlaybackSessionChanged = (busy, revision) => {
  if (revision < S.rev) return;
  S.rev = revision;
  note('playback', busy ? 'Wiedergabe läuft.' : '');
  if (!busy && S.token) loadLibrary().then(() => (onLib() || S.screen && S.screen[0] === detail) && again());
};

// A repaired cover is loaded again; the query keeps the path the activity matches.
window.addEventListener('brirolio-cover-refreshed', e => {
  for (const img of document.querySelectorAll('img[data-src]'))
    if (img.dataset.src === e.detail || img.dataset.key === e.detail)
      img.src = src(img.dataset.src) + (local(img.dataset.src) ? '?v=' + Date.now() : '');
});

// ---- Library

const local = p => /^\/(media|api)\//.test(p);
// Served paths and https URLs load as they are; a bare catalog path goes to the image CDN.
const src = (p, size = 'w500') => local(p) || /^https:/.test(p) ? p
  : 'https://image.tmdb.org/t/p/' + size + (p[0] === '/' ? '' : '/') + p;
const poster = (p, key, className) => p ? h('img', {src: src(p), 'data-src': p, 'data-key': key || '',
  loading: 'lazy', alt: '', className: className || ''}) : h('div', {className: 'noimg'});
const coll = i => (i.custom_collection || i.collection || '').trim();
const items = () => (S.lib && S.lib.items) || [];
const libError = () => S.libReply && !S.libReply.ok && view(S.libReply);
const refreshLib = () => loadLibrary().then(again);

async function loadLibrary() {
  // The native projection is fastest; without a current one the summary comes from the library.
  let r = await api('/api/local/library-cache?profile_id=' + q(S.profile.id));
  if (!r.native_current) {
    const central = await api('/api/central/library?summary=1');
    if (central.ok || !r.ok) r = central;
  }
  S.libReply = r;
  if (r.ok) S.lib = r;
}

// The native side gives only the names the profile may use now: a renamed or deleted collection's
// name drops out, which a later save of the whole map needs.
async function loadSorts() {
  const r = await api('/api/local/ui-sorts');
  S.sorts = r.ok ? JSON.parse(r.value) : {};
}

async function loadHome() {
  const r = await api('/api/local/home-preferences');
  S.home = r.ok ? r : null;
}

function tile(i, extra) {
  return h('div', {}, h('button', {className: 'tile', onclick: () => go(detail, i.id)},
    poster(i.poster, i.id), i.title + (i.year ? ' (' + i.year + ')' : '')), extra);
}

const SORTS = [['title', 'Titel'], ['year', 'Jahr'], ['added', 'Neu hinzugefügt'], ['played', 'Zuletzt gesehen']];
const SORT_BY = {year: 'year', added: 'added_at', played: 'last_played_at'};

function sorted(list, key) {
  const by = SORT_BY[S.sorts[key]];
  return list.slice().sort((a, b) => (by ? (b[by] || 0) - (a[by] || 0) : 0)
    || String(a.sort_title || a.title).localeCompare(String(b.sort_title || b.title), 'de'));
}

// Sorts are saved as one map for all views; the native side keeps the allowed names.
function sortPick(key) {
  return h('label', {}, 'Sortierung ', h('select', {onchange: async e => {
    S.sorts[key] = e.target.value;
    const r = await api('/api/local/ui-sorts', 'POST', {value: JSON.stringify(S.sorts)});
    if (r.ok) S.sorts = JSON.parse(r.value);
    else await loadSorts();
    note('sort', r.ok ? '' : r.error);
    again();
  }}, SORTS.map(([v, t]) => h('option', {value: v, selected: (S.sorts[key] || 'title') === v}, t))));
}

function shelf(box, key, title, filter) {
  add(box, h('h2', {}, title), sortPick(key), libError(),
    h('div', {className: 'grid'}, sorted(items().filter(filter), key).map(i => tile(i))));
}

const movies = lib(box => shelf(box, 'movie', 'Filme', i => i.type === 'movie'));
const series = lib(box => shelf(box, 'series', 'Serien', i => i.type === 'series'));
const favorites = lib(box => shelf(box, 'favorite', 'Favoriten', i => i.favorite));
const unmatched = lib(box => shelf(box, 'unmatched', 'Nicht zugeordnet', i => !i.matched));

const manage = '/api/central/collections/manage';

const collections = lib(box => {
  const heads = (S.lib && S.lib.collection_headers) || {};
  const names = (S.lib && S.lib.collection_names) || [...new Set(items().map(coll).filter(Boolean))];
  add(box, h('h2', {}, 'Filmreihen'), libError(), h('div', {className: 'grid'}, names.map(n => {
    const head = items().find(i => i.id === heads[n]) || items().find(i => coll(i) === n) || {};
    return h('button', {className: 'tile', onclick: () => go(collection, n)}, poster(head.poster, head.id), n);
  })));
  if (S.profile.is_admin) add(box, h('h3', {}, 'Filmreihen verwalten'),
    form([['name', 'Neue Filmreihe']], 'Anlegen', async b => {
      const r = await api(manage, 'POST', {operation: 'create', name: b.name});
      if (r.ok) refreshLib();
      return r;
    }),
    act('Alle Filmreihen zurücksetzen', '/api/central/collections/reset', 'POST', {},
      () => loadSorts().then(refreshLib), true));
});

const collection = lib((box, name) => {
  shelf(box, 'collection:' + name, name, i => i.type === 'movie' && coll(i) === name);
  const gone = () => Promise.all([loadLibrary(), loadSorts()]).then(window.androidBack);
  if (S.profile.is_admin) add(box, h('h3', {}, 'Filmreihe verwalten'),
    form([['name', 'Neuer Name']], 'Umbenennen', async b => {
      const r = await api(manage, 'POST', {operation: 'rename', old_name: name, name: b.name});
      if (r.ok) gone();
      return r;
    }),
    act('Filmreihe löschen', manage, 'POST', {operation: 'delete', old_name: name}, gone, true));
});

const ROWS = {movie_suggestions: 'Filmvorschläge', series_suggestions: 'Serienvorschläge',
  new: 'Neu hinzugefügt', recent: 'Zuletzt gesehen', continue: 'Weiterschauen'};

function homeRows() {
  const prefs = S.home && (S.home.local_override || S.home.server_preferences);
  return prefs ? prefs.rows : Object.keys(ROWS).map(id => ({id, visible: true, auto_scroll: false}));
}

function rowItems(id) {
  const by = f => items().filter(i => i[f]).sort((a, b) => b[f] - a[f]);
  if (id === 'continue') return by('last_played_at').filter(i => !i.watched && !i.home_hidden_continue);
  if (id === 'recent') return by('last_played_at').filter(i => !i.home_hidden_recent);
  if (id === 'new') return by('added_at');
  return items().filter(i => !i.watched && i.type === (id === 'movie_suggestions' ? 'movie' : 'series'));
}

const home = lib(box => {
  add(box, libError());
  for (const row of homeRows()) {
    const list = row.visible ? rowItems(row.id).slice(0, 20) : [];
    const hide = ['recent', 'continue'].includes(row.id);
    if (list.length) add(box, h('h2', {}, ROWS[row.id]), h('div', {className: 'grid'}, list.map(i =>
      tile(i, hide && act('Ausblenden', '/api/central/home/dismiss', 'POST', {item_id: i.id, section: row.id},
        refreshLib)))));
  }
  if (!items().length) add(box, h('p', {}, 'Die Bibliothek ist leer.'));
});

// ---- Title details

const LANGS = [['de', 'Deutsch'], ['en', 'Englisch'], ['fr', 'Französisch'], ['es', 'Spanisch'],
  ['it', 'Italienisch'], ['pt', 'Portugiesisch'], ['nl', 'Niederländisch'], ['pl', 'Polnisch']];

function fileLabel(i, f) {
  return (i.type === 'series' && f.season != null ? 'S' + f.season + ' E' + f.episode + ' · ' : '')
    + (f.filename || f.relative_path || f.id)
    + (f.watched ? ' · gesehen'
      : f.progress_ms ? ' · ' + Math.round(100 * f.progress_ms / (f.duration_ms || 1)) + ' %' : '');
}

async function detail(box, id) {
  const r = await api('/api/central/library/item?item_id=' + q(id));
  if (!r.ok) return add(box, view(r));
  const i = r.item, admin = S.profile.is_admin, out = h('div'), files = i.files || [];
  const next = i.next_file || files[0], toggle = () => { loadLibrary(); again(); };
  add(box, poster(i.poster, i.id, 'cover'), h('h2', {}, i.title + (i.year ? ' (' + i.year + ')' : '')),
    h('p', {}, [i.age_rating && 'FSK ' + i.age_rating, (i.genres || []).map(g => g.name || g).join(', '),
      i.rating && 'Bewertung ' + i.rating].filter(Boolean).join(' · ')),
    h('p', {}, i.overview || ''),
    next && act('Abspielen', '/api/local/play', 'POST', {file_id: next.id}),
    act(i.watched ? 'Als ungesehen markieren' : 'Als gesehen markieren', '/api/central/state/watched', 'POST',
      {item_id: i.id, value: !i.watched}, toggle),
    act(i.favorite ? 'Aus Favoriten entfernen' : 'Zu Favoriten', '/api/central/state/favorite', 'POST',
      {item_id: i.id, value: !i.favorite}, toggle),
    button('Extras', () => extras(out, i)), button('Trailer', () => trailer(out, i)), out);
  if ((i.cast || []).length) add(box, h('h3', {}, 'Besetzung'), h('ul', {}, i.cast.slice(0, 16).map((c, n) =>
    h('li', {}, button(c.name + (c.character ? ' – ' + c.character : ''), () => actor(out, i, n))))));
  const seasons = {};
  for (const f of files) (seasons[f.season || 0] = seasons[f.season || 0] || []).push(f);
  for (const [season, list] of Object.entries(seasons)) {
    add(box, h('h3', {}, i.type === 'series' ? 'Staffel ' + season : 'Dateien'));
    if (i.type === 'series') add(box, act('Staffel herunterladen', '/api/local/offline', 'POST',
      {action: 'download_season', item_id: i.id, season: +season}),
      admin && form([['end_offset_seconds', 'Abspann (Sekunden vor Ende)', 'number']], 'Speichern', b =>
        api('/api/central/season-playback-setting', 'POST', {item_id: i.id, season: +season, ...b}),
      {end_offset_seconds: (i.season_end_offsets || {})[season] || 0}));
    add(box, h('ul', {}, list.map(f => h('li', {}, fileLabel(i, f), ' ',
      act('Abspielen', '/api/local/play', 'POST', {file_id: f.id}),
      act('Herunterladen', '/api/local/offline', 'POST', {action: 'download', file_id: f.id}),
      admin && i.type === 'movie' && button('Umziehen oder reparieren', () => go(relocate, i.id, f.id))))));
  }
  if (!admin) return;
  const access = h('div');
  add(box, h('h3', {}, 'Verwaltung'),
    i.type === 'movie' && form([['name', 'Filmreihe (leer: keine)']], 'Filmreihe speichern', async b => {
      // A collection left without films drops out of the names that the sorts may use.
      const r = await api('/api/central/collection', 'POST', {item_id: i.id, name: b.name});
      if (r.ok) await loadSorts();
      return r;
    }, {name: coll(i)}),
    i.type === 'movie' && coll(i) && act('Als Titelbild der Filmreihe', '/api/central/collections/header', 'POST',
      {name: coll(i), item_id: i.id}),
    button('Kinderfreigabe', () => childAccess(access, i)), access,
    task({label: 'Mediendaten prüfen', start: ['/api/local/metadata-refresh', 'POST', {scope: 'item', item_id: i.id}],
      poll: r => ['/api/local/metadata-refresh', 'POST', {scope: 'item', item_id: i.id, check_id: r.check_id}],
      more: [['Abbrechen', r => ({scope: 'item', item_id: i.id, check_id: r.check_id, cancel: true})]]}),
    button('Zuordnung ändern', () => go(rematch, i)),
    i.type === 'movie' && button('Eintrag entfernen', () => go(removal, i.id)));
}

async function extras(out, i) {
  fill(out, 'Extras werden geladen …');
  const r = await api('/api/central/library/extras?item_id=' + q(i.id));
  fill(out, h('h3', {}, 'Extras'), r.ok ? '' : view(r),
    (r.credits || []).map(c => h('p', {}, c.label + ': ' + (c.names || []).join(', '))),
    h('div', {className: 'strip'}, (r.images || []).map(m => h('img', {src: src(m.thumbnail, 'w185'), alt: ''}))),
    r.source && h('p', {className: 'reply'}, 'Quelle: ' + r.source));
}

async function actor(out, i, n) {
  fill(out, 'Wird geladen …');
  const r = await api('/api/central/library/actor?item_id=' + q(i.id) + '&cast_index=' + n);
  fill(out, r.ok ? h('h3', {}, r.person.name) : view(r),
    r.restricted_to_library && h('p', {}, 'Nur Titel aus der Bibliothek.'),
    h('ul', {}, (r.items || []).map(x => h('li', {}, x.title + (x.year ? ' (' + x.year + ')' : '')
      + (x.character ? ' – ' + x.character : ''), ' ',
      (x.library_items || []).map(l => button(l.title || 'Öffnen', () => go(detail, l.id)))))));
}

async function trailer(out, i) {
  fill(out, 'Trailer wird gesucht …');
  const r = await api('/api/central/library/trailer?item_id=' + q(i.id));
  if (!r.ok || !r.key) return fill(out, view(r.ok ? {ok: false, error: 'Kein Trailer gefunden.'} : r));
  const s = await api('/api/central/trailer/status?key=' + q(r.key));
  if (!s.ok || !s.available) return fill(out, view(s.ok ? {ok: false, error: 'Der Trailer ist nicht verfügbar.'} : s));
  fill(out, h('iframe', {className: 'trailer', allow: 'autoplay; fullscreen', allowFullscreen: true,
    src: 'https://www.youtube-nocookie.com/embed/' + q(r.key) + '?autoplay=1'}));
}

async function childAccess(out, i) {
  const r = await api('/api/central/access?item_id=' + q(i.id));
  fill(out, r.ok ? '' : view(r), r.ok && !r.profiles.length && h('p', {}, 'Keine Kinderprofile vorhanden.'),
    (r.profiles || []).map(p => h('label', {}, h('input', {type: 'checkbox', checked: p.allowed, onchange: async e => {
      const x = await api('/api/central/access', 'POST', {profile_id: p.id, item_id: i.id, allowed: e.target.checked});
      note('access-item', x.ok ? '' : x.error);
    }}), ' ' + p.name + ' darf diesen Titel sehen')));
}

function rematch(box, i) {
  const results = h('div');
  add(box, h('h2', {}, 'Zuordnung ändern: ' + i.title),
    form([['query', 'Titel, tt-Nummer oder IMDb-Link'],
      ['type', 'Art', 'select', [['movie', 'Film'], ['series', 'Serie']]]],
      'Suchen', async b => {
        const r = await api('/api/central/search-tmdb', 'POST', b);
        fill(results, h('ul', {}, (r.results || []).map(x => h('li', {},
          x.title + (x.date ? ' (' + x.date.slice(0, 4) + ')' : '') + ' ',
          act('Übernehmen', '/api/central/rematch', 'POST', {item_id: i.id, type: x.type, tmdb_id: x.id},
            () => loadLibrary())))));
        return r.ok ? undefined : r;
      }, {query: i.title, type: i.type}), results);
}

async function removal(box, id) {
  add(box, h('h2', {}, 'Eintrag entfernen'), h('p', {}, 'Nur möglich, wenn alle Dateien auf dem NAS fehlen.'));
  const r = await api('/api/local/movie-removal', 'POST', {item_id: id});
  add(box, view(r), r.ok && act('Endgültig entfernen', '/api/local/movie-remove', 'POST',
    {item_id: id, revision: r.revision, confirmed: true}, () => loadLibrary(), true));
}

// Relocation steps carry the ids, revisions and tokens of each reply into the next request.
function relocate(box, itemId, fileId) {
  const state = {item_id: itemId, file_id: fileId}, out = h('div'), keep = h('input', {type: 'checkbox'});
  const step = async action => {
    fill(out, '…');
    const body = {...state, ...(action.endsWith('confirm') ? {confirmed: true} : {})};
    // Keeping the removed entry's personal data is an explicit choice in prepare and in confirm.
    if (keep.checked && action === 'repair-prepare') body.state_transfer_version = 1;
    if (keep.checked && action === 'repair-confirm') body.state_transfer_confirmed = true;
    const r = await api('/api/local/movie-relocation/' + action, 'POST', body);
    if (r.ok) for (const [k, v] of Object.entries(r))
      if (/(_id|revision|token)$/.test(k) && typeof v !== 'object') state[k] = v;
    const targets = Object.values(r).filter(Array.isArray).flat().filter(x => x && x.relative_path);
    fill(out, view(r), h('ul', {}, targets.map(t => h('li', {}, text(t), ' ',
      button('Als Ziel wählen', () => { state.target = t; add(out, h('p', {}, 'Ziel: ' + t.relative_path)); })))));
  };
  add(box, h('h2', {}, 'Datei umziehen oder reparieren'),
    [['search', 'Suchen'], ['prepare', 'Umzug vorbereiten'], ['refresh', 'Neu prüfen'],
      ['confirm', 'Umzug bestätigen'], ['repair-prepare', 'Reparatur vorbereiten'],
      ['repair-confirm', 'Reparatur bestätigen'], ['discard', 'Verwerfen']]
      .map(([action, t]) => button(t, () => step(action))),
    h('label', {}, keep, ' Persönliche Angaben des entfernten Eintrags übernehmen'), out);
}

// ---- Profile, downloads

const STATES = {queued: 'wartet', downloading: 'lädt', ready: 'fertig', paused: 'pausiert'};
const MB = n => Math.round((n || 0) / 1048576) + ' MB';

async function downloads(box) {
  const r = await api('/api/local/offline', 'POST', {action: 'status'});
  add(box, h('h2', {}, 'Downloads'), act('Downloads-Ansicht öffnen', '/api/local/offline', 'POST', {action: 'open'}),
    r.ok ? '' : view(r), r.ok && !r.items.length && h('p', {}, 'Keine Downloads.'),
    h('ul', {}, (r.items || []).map(d => h('li', {},
      (d.item_title || d.title) + (d.type === 'series' ? ' S' + d.season + ' E' + d.episode : '') + ' · '
      + (STATES[d.state] || d.state) + ' · ' + MB(d.bytes) + ' / ' + MB(d.total)
      + (d.error ? ' · ' + d.error : ''), ' ',
      d.state === 'paused' && act('Fortsetzen', '/api/local/offline', 'POST',
        {action: 'download', file_id: d.file_id}, again),
      act(d.state === 'ready' ? 'Löschen' : 'Abbrechen', '/api/local/offline', 'POST',
        {action: 'remove', file_id: d.file_id, confirmed: true}, again, true),
      d.type === 'series' && act('Staffel löschen', '/api/local/offline', 'POST',
        {action: 'remove_season', item_id: d.item_id, season: d.season, confirmed: true}, again, true)))));
  if (box.isConnected && (r.items || []).some(d => d.state === 'queued' || d.state === 'downloading'))
    later(again, 2000);
}

async function saveMe(path, body) {
  const r = await api(path, 'POST', body);
  if (r.ok && r.profile) S.profile = r.profile;
  return r;
}

function profile(box) {
  const p = S.profile, out = h('div');
  const file = h('input', {type: 'file', accept: 'image/*', onchange: () => {
    const reader = new FileReader();
    reader.onload = async () => fill(out, view(await saveMe('/api/central/me/avatar', {data_url: reader.result})));
    if (file.files[0]) reader.readAsDataURL(file.files[0]);
  }});
  add(box, h('h2', {}, 'Profil: ' + p.name), avatar(p), button('Downloads', () => go(downloads)),
    h('h3', {}, 'Name'), form([['name', 'Name']], 'Speichern', b => saveMe('/api/central/me', b), p),
    h('h3', {}, 'PIN'), form([['pin', 'Neue PIN (leer: ohne PIN)', 'password']], 'PIN speichern',
      b => saveMe('/api/central/me', b)),
    h('h3', {}, 'Profilbild'), file,
    act('Profilbild entfernen', '/api/central/me/avatar', 'POST', {delete: true}, r => { S.profile = r.profile; }), out,
    h('h3', {}, 'Wiedergabe'), form([
      ['window_mode', 'Fenster', 'select', [['fullscreen', 'Vollbild'], ['window', 'Fenster']]],
      ['player_mode', 'Player', 'select', [['fullscreen', 'Vollbild'], ['compact', 'Kompakt']]],
      ['audio_language', 'Tonspur', 'select', [['system', 'Systemsprache'], ['first', 'Erste Spur'], ...LANGS]],
      ['subtitle_preference', 'Untertitel', 'select', [['forced', 'Nur erzwungene'], ['off', 'Aus'], ...LANGS]],
      ['autoplay_episodes', 'Nächste Folge automatisch abspielen', 'check']],
    'Speichern', b => saveMe('/api/central/me/playback-preferences', b), p),
    h('h3', {}, 'Startseite'), homeEditor(),
    h('h3', {}, 'Verlauf'), act('Gesehen-Verlauf zurücksetzen', '/api/central/history/reset', 'POST', {},
      () => loadLibrary(), true));
}

function homeEditor() {
  const rows = homeRows().map(r => ({...r})), out = h('div');
  const check = (r, key, label) => h('label', {}, h('input', {type: 'checkbox', checked: r[key],
    onchange: e => { r[key] = e.target.checked; }}), ' ' + label);
  const save = (label, path, extra) => button(label, async () => {
    const r = await api(path, 'POST',
      {home_preferences: {version: 1, rows}, local_context: S.home && S.home.context, ...extra});
    await loadHome();
    fill(out, view(r));
  });
  return h('div', {}, rows.map(r => h('fieldset', {}, h('strong', {}, ROWS[r.id]), check(r, 'visible', 'anzeigen'),
    !['recent', 'continue'].includes(r.id) && check(r, 'auto_scroll', 'automatisch blättern'))),
  save('Auf diesem Gerät speichern', '/api/local/home-preferences'),
  save('Für alle Geräte speichern', '/api/central/me/home-preferences'),
  save('Gemeinsame Einstellung übernehmen', '/api/local/home-preferences', {action: 'use_server'}), out);
}

// ---- App settings

const preload = '/api/local/cover-preload';

async function settings(box) {
  const [config, audio, cache] = await Promise.all([api('/api/local/config'), api('/api/local/device-audio'),
    api('/api/local/image-cache')]);
  add(box, h('h2', {}, 'Einstellungen'),
    h('h3', {}, 'Ton'), audio.ok ? h('p', {}, 'Ausgang: ' + audio.audio_device.name) : view(audio),
    config.ok && h('p', {}, config.audio_recommendation),
    form([['audio_mode', 'Tonausgabe', 'select', [['auto', 'Automatisch'], ['pcm', 'PCM (vom Gerät dekodiert)'],
      ['passthrough', 'Passthrough (Bitstream)']]]], 'Speichern', b => api('/api/local/device-audio', 'POST', b),
    audio),
    act('Testton', '/api/local/audio-test'), act('Android-Toneinstellungen', '/api/local/audio-settings'),
    h('h3', {}, 'Bilder'), cache.ok ? h('p', {}, cache.images + ' Bilder, ' + MB(cache.bytes)) : view(cache),
    form([['days', 'Bilder behalten', 'select', [[0, 'Nicht speichern'], [30, '30 Tage'], [90, '90 Tage']]]],
      'Speichern', b => api('/api/local/image-cache', 'POST', b), cache),
    act('Bildspeicher leeren', '/api/local/image-cache', 'POST', {clear: true}, null, true),
    task({label: 'Alle Bilder laden', start: [preload, 'POST', {action: 'start'}], status: [preload, 'GET', {}],
      poll: () => [preload, 'GET', {}],
      // Only a running job has an id to cancel.
      extra: (r, run) => running(r) && button('Abbrechen',
        () => run([preload, 'POST', {action: 'cancel', job_id: r.job.id}]))}),
    h('h3', {}, 'App-Update'), h('div', {id: 'update'}),
    S.profile.is_admin && [h('h3', {}, 'NAS'), act('NAS-Anmeldung', '/api/local/network'),
      act('NAS-Freigabepfad prüfen', '/api/local/select-folder', 'POST', {initial_path: ''})],
    h('h3', {}, 'Verschlüsselung'), act('Haushalt verschlüsseln oder verbinden', '/api/local/encryption'),
    S.profile.is_admin && act('Gerätefreigaben erneuern', '/api/local/encryption', 'POST', {action: 'rotation'}),
    act('Wiederherstellungscode anzeigen', '/api/local/recovery-code'),
    h('h3', {}, 'App'), config.ok && h('p', {}, 'Version ' + config.version + ' · ' + config.player_version),
    act('App beenden', '/api/local/quit', 'POST', {}, null, true));
  renderUpdate();
}

// ---- Administration

function admin(box) {
  const check = '/api/local/library-check', files = '/api/local/check-files', meta = '/api/local/metadata-refresh';
  const renames = '/api/local/movie-renames';
  const problem = e => e.status === 'missing' || e.status === 'partial';
  add(box, h('h2', {}, 'Verwaltung'), button('Profile', () => go(adminProfiles)),
    button('Medienquellen und Einstellungen', () => go(sources)),
    button('Gemeinsame NAS-Anmeldungen', () => go(sharedNas)),
    task({label: 'Bibliothek aktualisieren (Abgleich)', start: ['/api/central/scan', 'POST', {}],
      status: ['/api/central/scan/status', 'GET', {}],
      poll: r => ['/api/central/scan/status?run_id=' + q(r.run_id || ''), 'GET', {}]}),
    task({label: 'Bibliotheksprüfung', start: [check, 'POST', {action: 'start'}],
      status: [check, 'POST', {action: 'status'}],
      poll: r => [check, 'POST', {action: 'status', run_id: r.run_id}],
      more: [['Abbrechen', r => ({action: 'cancel', run_id: r.run_id})],
        ['Umbenennungen bestätigen', r => ({action: 'confirm', run_id: r.run_id, confirmed: true})],
        ['Ohne Umbenennungen fortsetzen', r => ({action: 'continue', run_id: r.run_id})]],
      extra: (r, run) => (r.groups || []).map(g => h('div', {}, g.title + (g.season ? ' · Staffel ' + g.season : '')
        + ' · ' + g.category + ' (' + g.count + ') ',
        g.retryable_count > 0 && button('Erneut prüfen', () => run([check, 'POST',
          {action: 'retry', run_id: r.run_id, retry_group: g.id}])),
        g.replaceable_count > 0 && button('Ersatzfassung übernehmen', () => run([check, 'POST',
          {action: 'replace', run_id: r.run_id, replacement_group: g.id, confirmed: true}]))))}),
    task({label: 'Mediendaten prüfen', start: [meta, 'POST', {scope: 'movies'}],
      poll: r => [meta, 'POST', {scope: 'movies', check_id: r.check_id}],
      more: [['Abbrechen', r => ({scope: 'movies', check_id: r.check_id, cancel: true})]]}),
    task({label: 'Dateien auf dem NAS prüfen', start: [files, 'POST', {}],
      poll: r => [files, 'POST', {check_id: r.check_id}],
      more: [['Abbrechen', r => ({check_id: r.check_id, cancel: true})]],
      extra: r => (r.entries || []).filter(problem).map(e => h('div', {},
        e.title + ': ' + (e.status === 'missing' ? 'fehlt' : 'teilweise'),
        e.type === 'movie' && e.status === 'missing' && button('Eintrag entfernen', () => go(removal, e.item_id)),
        e.type === 'movie' && (e.files || []).filter(problem).map(f =>
          button('Datei suchen: ' + (f.relative_path || f.id), () => go(relocate, e.item_id, f.id)))))}),
    task({label: 'Sammelsuche für umbenannte Filme', start: [renames, 'POST', {action: 'start'}],
      poll: r => [renames, 'POST', {action: 'status', run_id: r.run_id}],
      more: [['Abbrechen', r => ({action: 'cancel', run_id: r.run_id})],
        ['Übernehmen', r => ({action: 'confirm', run_id: r.run_id, confirmed: true})]]}));
}

async function adminProfiles(box) {
  const r = await api('/api/central/admin/bootstrap');
  add(box, h('h2', {}, 'Profile'), r.ok ? '' : view(r));
  const fields = [['name', 'Name'], ['pin', 'PIN (leer: keine neue)', 'password'],
    ['is_admin', 'Administrator', 'check'],
    ['is_child', 'Kinderprofil', 'check'], ['age_limit', 'Altersgrenze', 'number'],
    ['child_access_mode', 'Freigaben', 'select',
      [['fsk', 'Nach Altersfreigabe'], ['manual', 'Nur freigegebene Titel']]]];
  for (const p of r.profiles || []) add(box, h('h3', {}, p.name),
    form([...fields, ['clear_pin', 'PIN entfernen', 'check']], 'Speichern',
      b => api('/api/central/profiles/update', 'POST', {id: p.id, ...b}), p),
    act('Profil löschen', '/api/central/profiles/delete', 'POST', {id: p.id}, again, true));
  add(box, h('h3', {}, 'Neues Profil'), form(fields, 'Anlegen', async b => {
    const x = await api('/api/central/profiles', 'POST', b);
    if (x.ok) again();
    return x;
  }, {child_access_mode: 'fsk'}));
}

async function sources(box) {
  const r = await api('/api/central/settings');
  add(box, h('h2', {}, 'Medienquellen und Einstellungen'));
  if (!r.ok) return add(box, view(r));
  const list = r.sources.map(s => ({...s})), rows = h('div');
  const input = (s, key) => h('input', {value: s[key] || '', oninput: e => { s[key] = e.target.value; }});
  const draw = () => fill(rows, ...list.map((s, n) => h('fieldset', {},
    h('label', {}, 'Name ', input(s, 'name')),
    h('label', {}, 'Art ', h('select', {onchange: e => { s.kind = e.target.value; }},
      [['movie', 'Filme'], ['series', 'Serien']].map(([v, t]) => h('option', {value: v, selected: s.kind === v}, t)))),
    h('label', {}, 'Pfad ', input(s, 'windows_path')),
    button('Pfad wählen', async () => {
      const x = await api('/api/local/select-folder', 'POST', {initial_path: s.windows_path || ''});
      note('path', x.ok ? '' : x.error);
      if (x.path) { s.windows_path = x.path; draw(); }
    }),
    s.id && act('NAS-Anmeldung', '/api/local/network', 'POST', {source_id: s.id}),
    button('Entfernen', () => { list.splice(n, 1); draw(); }))));
  draw();
  add(box, h('h3', {}, 'Medienquellen'), rows,
    button('Quelle hinzufügen', () => { list.push({name: '', kind: 'movie', windows_path: ''}); draw(); }),
    (r.available_shares || []).length ? h('p', {}, 'Verfügbare Freigaben: ' + text(r.available_shares)) : '',
    h('p', {}, 'Entfernte Quellen werden beim Speichern mit ihren Einträgen gelöscht.'),
    h('h3', {}, 'Allgemein'),
    form([['language', 'Sprache der Titelangaben (z. B. de-DE)'], ['min_size_mb', 'Mindestgröße in MB', 'number']],
      'Alles speichern', async b => {
        // Saved sources come back with their ids, which the NAS login needs.
        const x = await api('/api/central/settings', 'POST', {...b, sources: list});
        if (x.ok) again();
        return x;
      }, r));
}

async function sharedNas(box) {
  const [r, s] = await Promise.all([api('/api/central/settings/nas'), api('/api/central/settings')]);
  add(box, h('h2', {}, 'Gemeinsame NAS-Anmeldungen'), view(r.ok ? (s.ok ? null : s) : r));
  for (const source of s.sources || []) {
    const c = ((r.connections || []).find(x => x.source_id === source.id) || {}).connection || {};
    add(box, h('h3', {}, source.name + ' · ' + source.windows_path),
      form([['path', 'Netzwerkpfad'], ['username', 'Benutzer'],
        ['password', c.password_set ? 'Passwort (gespeichert)' : 'Passwort', 'password'],
        ['domain', 'Domäne']], 'Für alle Geräte speichern',
      // The stored password is never shown and an empty field would overwrite it; after a save the
      // form is drawn again, so that it knows a password is stored.
      b => c.password_set && !b.password ? {ok: false, error: 'Bitte das Passwort erneut eingeben.'}
        : api('/api/central/settings/nas', 'POST', {source_id: source.id, operation: 'save', connection: b})
          .then(x => { if (x.ok) again(); return x; }),
      {path: source.windows_path, ...c}),
      act('Gemeinsame Anmeldung entfernen', '/api/central/settings/nas', 'POST',
        {source_id: source.id, operation: 'remove'}, again, true));
  }
}

start();
