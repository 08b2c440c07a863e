#!/usr/bin/env python3
# Usage: python3 build-tools/readme-exclusions.py .  -- rewrites README's exclusion section from pom.xml and target/exclusion-reasons.json
import re,json,os,sys
d=sys.argv[1]
pom=open(os.path.join(d,'pom.xml')).read()
ex=sorted(re.findall(r'<exclude>([^<]+)</exclude>',re.search(r'EXCLUDES-BEGIN -->(.*?)<!-- EXCLUDES-END',pom,re.S).group(1)))
try: reasons=json.load(open(os.path.join(d,'target/exclusion-reasons.json')))
except Exception: reasons={}
special={'kotlinx/coroutines/NodeList.kt':'the kotlinx-coroutines internal class NodeList; nothing uses it and the served kotlinx-coroutines library holds it'}
lines=['## Files the build leaves out','',f'{len(ex)} first-commit files (under src/main/java/) are excluded in pom.xml (one list, between EXCLUDES-BEGIN and EXCLUDES-END) because they do not compile. The reason given is the first compile error of the file when it was excluded (a class named there is either missing or lives in another excluded file), or, for a file that only forwards to something nothing in the code reaches, why it stays out. `python3 build-tools/exclusions.py .` recomputes the list by building; `python3 build-tools/readme-exclusions.py .` then rewrites this section.','']
# a reason written by hand in the README (not a compiler message) stays
compiler=re.compile(r'cannot find symbol|Unresolved reference|does not exist|does not compile yet|not abstract|cannot be applied|has private access|cannot be invoked|Not enough information|needs classes that later')
kept=dict(re.findall(r'^- `([^`]+)`: (.*)$',s0,re.M)) if (s0:=open(os.path.join(d,'README.md')).read() if os.path.exists(os.path.join(d,'README.md')) else '') else {}
for f in ex:
    r=special.get(f) or (kept[f] if f in kept and not compiler.search(kept[f]) else reasons.get(f,'needs classes that later issues write'))
    r=r.replace('|','\\|')
    lines.append(f'- `{f}`: {r}')
sec='\n'.join(lines)+'\n'
rp=os.path.join(d,'README.md')
s=open(rp).read() if os.path.exists(rp) else ''
if '## Files the build leaves out' in s:
    s=re.sub(r'## Files the build leaves out.*',lambda m: sec,s,flags=re.S)
else: s=s.rstrip('\n')+'\n\n'+sec
open(rp,'w').write(s)
