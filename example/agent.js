// Reports each source that the guest loads, counts the calls of each function, and prints the
// counts when the program's context closes.
const calls = {};
insight.on('source', source => print(`loaded ${source.name} (${source.language})`));
insight.on('enter', ctx => {
    calls[ctx.name] = (calls[ctx.name] || 0) + 1;
}, { roots: true });
insight.on('close', () => print(`calls: ${JSON.stringify(calls)}`));
