#!/usr/bin/env python3
# Usage: python3 build-tools/exclusions.py .  -- empties pom.xml's exclusion list, then builds and adds back each
# first-commit file that fails, until `mvn compile` passes; the first error of each goes to
# target/exclusion-reasons.json, from which build-tools/readme-exclusions.py writes README's list.
import re,subprocess,sys,os,json
d=sys.argv[1]; pom=os.path.join(d,'pom.xml')
KEEP={'com/server/auditor/ssh/client/ViewIds.java'}
def write_ex(ex):
    s=open(pom).read()
    body=''.join(f'\n                    <exclude>{e}</exclude>' for e in sorted(ex))
    s=re.sub(r'<!-- EXCLUDES-BEGIN -->.*?<!-- EXCLUDES-END -->','<!-- EXCLUDES-BEGIN -->'+body+'\n                    <!-- EXCLUDES-END -->',s,flags=re.S)
    open(pom,'w').write(s)
ex=set()
ex.add('kotlinx/coroutines/a2.kt')
srcroot=os.path.join(d,'src/main/java')
def fqn_to_path(fq):
    parts=fq.split('.')
    for i in range(len(parts),0,-1):
        base=os.path.join(*parts[:i])
        for ext in ('.java','.kt'):
            if os.path.exists(os.path.join(srcroot,base+ext)): return base+ext
    # kotlin file with different name: grep for class declaration
    return None
it=0
while True:
    it+=1
    write_ex(ex)
    if it==1:
        try: os.remove(os.path.join(d,'target/exclusion-reasons.json'))
        except OSError: pass
    r=subprocess.run(['mvn','-B','-q','-o','compile'],cwd=d,capture_output=True,text=True)
    out=r.stdout+r.stderr
    if r.returncode==0: print('OK after',it,'iterations;',len(ex),'excluded'); break
    bad=set(re.findall(r'target/filtered-src/([^\s:]+\.(?:kt|java))',out))
    for fq in re.findall(r'^\[ERROR\]\s+class ([\w.]+), unresolved supertypes',out,re.M):
        p=fqn_to_path(fq)
        if p: bad.add(p)
    bad-=KEEP
    new=bad-ex
    try: reasons=json.load(open(os.path.join(d,'target/exclusion-reasons.json')))
    except Exception: reasons={}
    for f in new:
        m=re.search(r'target/filtered-src/'+re.escape(f)+r'(?::\[\d+,\d+\]|: \(\d+, \d+\)) (.*)',out)
        reasons[f]=m.group(1).strip() if m else 'its superclass or interface does not compile yet'
        if 'symbol' in reasons[f]:
            m2=re.search(re.escape(f)+r':\[\d+,\d+\] cannot find symbol\s*\n\s*(?:\[ERROR\]\s*)?symbol:\s*(.*)',out)
            if m2: reasons[f]='cannot find symbol '+m2.group(1).strip()
    json.dump(reasons,open(os.path.join(d,'target/exclusion-reasons.json'),'w'),indent=0)
    print('iter',it,'errors in',len(bad),'files, new',len(new),flush=True)
    if not new:
        print(out[-5000:]); print('stuck: errors outside the first-commit files'); sys.exit(1)
    ex|=new
